/*
 * Graphics subclass whose 2D operations do nothing except paint handling. setPaint forwards only
 * Color values to setColor, and getPaint returns the inherited color field, so gradients and other
 * paints are dropped.
 */
package anubis.awt;

import anubis.awt.geom.AffineTransform;

public class Graphics2D extends Graphics
{
    public Paint getPaint() { return color; }
    
    public void setPaint(Paint paint) {
        if (paint instanceof Color) setColor((Color) paint);
    }
    
    public void setStroke(Stroke s) {}
    public void setTransform(AffineTransform Tx) {}
    public void setRenderingHints(RenderingHints hints) {}
    public void setRenderingHint(Object hintKey, Object hintValue) {}
    public void draw(Shape s){}

    public void fill(Shape s){}        // anubis.awt.Shape

    public void rotate(double theta) {}

    public void scale(double sx, double sy) {}

    /**
     * Returns a new default transform on each call, because setTransform, rotate and scale keep no
     * transform.
     */
    public AffineTransform getTransform(){ return new AffineTransform(); }

    public void setComposite(Composite comp) {}
}
