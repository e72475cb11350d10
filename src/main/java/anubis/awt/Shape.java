/*
 * Geometry contract covering hit tests for points and rectangles, integer and double bounds, path
 * iteration with or without flattening, and rectangle intersection. Graphics2D draw and fill
 * accept any Shape but do nothing with it.
 */
package anubis.awt;

import anubis.awt.geom.AffineTransform;
import anubis.awt.geom.PathIterator;
import anubis.awt.geom.Point2D;
import anubis.awt.geom.Rectangle2D;

public interface Shape
{
    boolean contains(double x, double y);
    boolean contains(double x, double y, double w, double h);
    boolean contains(Point2D p);
    boolean contains(Rectangle2D r);
    Rectangle getBounds();
    Rectangle2D getBounds2D();
    PathIterator getPathIterator(AffineTransform at);
    PathIterator getPathIterator(AffineTransform at, double flatness);
    boolean intersects(double x, double y, double w, double h);
    boolean intersects(Rectangle2D r);
}
