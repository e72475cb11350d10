/*
 * Abstract image base in which subclasses supply only width and height. The other methods give
 * fixed answers: no source or properties, a new Graphics2D on each getGraphics call, and
 * getScaledInstance returns this same image, ignoring the size and hints.
 */
package anubis.awt;

import anubis.awt.image.ImageObserver;
import anubis.awt.image.ImageProducer;

public abstract class Image
{
    public static final int SCALE_DEFAULT = 1;
    public static final int SCALE_FAST = 2;
    public static final int SCALE_SMOOTH = 4;
    public static final int SCALE_REPLICATE = 8;
    public static final int SCALE_AREA_AVERAGING = 16;
    
    public ImageProducer getSource() { return null; }
    public Graphics getGraphics() { return new Graphics2D(); }
    public Object getProperty(String name, ImageObserver observer) { return null; }
    public Image getScaledInstance(int w, int h, int hints) { return this; }
    public void flush() {}
    public abstract int getWidth(ImageObserver observer);
    public abstract int getHeight(ImageObserver observer);
}
