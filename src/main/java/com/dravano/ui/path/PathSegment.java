package com.dravano.ui.path;

public final class PathSegment
{
  // 0 = jump to point, 1 = straight line, 2 = cubic curve
  int type;
  public float x;
  public float y;
  float control1X;
  float control1Y;
  float control2X;
  float control2Y;

  private PathSegment(float control1X, float control1Y, float control2X, float control2Y, float x, float y)
  {
    this.type = 2;
    this.x = x;
    this.y = y;
    this.control1X = control1X;
    this.control1Y = control1Y;
    this.control2X = control2X;
    this.control2Y = control2Y;
  }

  /**
   * Point segments are created as type 0, which the evaluator treats as a jump.
   */
  private PathSegment(float x, float y)
  {
    this.type = 0;
    this.x = x;
    this.y = y;
  }

  /**
   * The evaluator draws a curve from the previous segment's point through these two control
   * points to the given point.
   */
  public static PathSegment ofCurve(float control1X, float control1Y, float control2X, float control2Y, float toX, float toY)
  {
    return new PathSegment(control1X, control1Y, control2X, control2Y, toX, toY);
  }

  public static PathSegment ofPoint(float toX, float toY)
  {
    return new PathSegment(toX, toY);
  }
}
