/*
 * Collects path segments in the order they are added. getSegments returns the live list, so
 * segments added later also appear in a collection already handed out. Each curve starts from the
 * point of the segment before it.
 */
package com.dravano.ui.path;

import java.util.ArrayList;
import java.util.Collection;

public final class PathBuilder
{
  ArrayList<PathSegment> segments;

  public PathBuilder()
  {
    this.segments = new ArrayList<>();
  }

  public final void addPoint(float toX, float toY)
  {
    this.segments.add(PathSegment.ofPoint(toX, toY));
  }

  public final void addCurve(float control1X, float control1Y, float control2X, float control2Y, float toX, float toY)
  {
    this.segments.add(PathSegment.ofCurve(control1X, control1Y, control2X, control2Y, toX, toY));
  }

  public final Collection<PathSegment> getSegments()
  {
    return this.segments;
  }
}
