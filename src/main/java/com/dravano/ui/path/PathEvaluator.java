/*
 * Animator evaluator that moves between two PathSegment values. It picks the formula from the end
 * segment's type and returns a new point segment for each frame.
 */
package com.dravano.ui.path;

import android.animation.TypeEvaluator;

public final class PathEvaluator
  implements TypeEvaluator
{
  @Override
  public final Object evaluate(float fraction, Object startValue, Object endValue)
  {
    PathSegment start = (PathSegment)startValue;
    PathSegment end = (PathSegment)endValue;
    float x;
    float y;
    // The end segment's type decides the formula, because a curve's control points are stored on
    // the segment it leads to.
    if (end.type == 2)
    {
      // cubic Bezier from the start point to the end point through the end segment's control points
      float oneMinusT = 1.0F - fraction;
      // Cubic Bezier weights: at fraction 0.5 they are 0.125, 0.375, 0.375 and 0.125 for the
      // start, control 1, control 2 and end.
      x = oneMinusT * oneMinusT * oneMinusT * start.x + 3.0F * oneMinusT * oneMinusT * fraction * end.control1X + 3.0F * oneMinusT * fraction * fraction * end.control2X + fraction * fraction * fraction * end.x;
      y = oneMinusT * oneMinusT * oneMinusT * start.y + 3.0F * oneMinusT * oneMinusT * fraction * end.control1Y + 3.0F * oneMinusT * fraction * fraction * end.control2Y + fraction * fraction * fraction * end.y;
    }
    else if (end.type == 1)
    {
      // Straight interpolation: start x 0, end x 10 and fraction 0.3 give x 3.
      x = start.x + fraction * (end.x - start.x);
      y = start.y + fraction * (end.y - start.y);
    }
    else
    {
      // Type 0 ignores fraction, so the value jumps straight to the end point.
      x = end.x;
      y = end.y;
    }
    return PathSegment.ofPoint(x, y);
  }
}
