/*
 * Paint type whose constructors discard the points, fractions and colors; Graphics2D.setPaint
 * ignores non-Color paints, so setting a gradient there changes nothing.
 */
package anubis.awt;

import anubis.awt.geom.Point2D;

public class LinearGradientPaint implements Paint
{
    // Placeholder constructors (point-based and coordinate-based).
    public LinearGradientPaint(float startX, float startY, float endX,
                               float endY, float[] fractions, Color[] colors) {}
    
    public LinearGradientPaint(Point2D start, Point2D end,
                               float[] fractions, Color[] colors) {}
}
