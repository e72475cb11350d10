/*
 * Process-wide toolkit singleton that owns one clipboard and one event queue and loads images
 * through ImageIO. When loading throws, each image loader returns a new 1x1 ARGB BufferedImage
 * instead of propagating the exception, so a failed load looks like a tiny blank image. The
 * producer-based loader always returns that blank image, and the screen size is a fixed 1080 by
 * 1920.
 */
package anubis.awt;

import anubis.awt.datatransfer.Clipboard;
import anubis.awt.image.BufferedImage;
import anubis.awt.image.ImageProducer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

public class Toolkit
{
    private static final Toolkit INSTANCE = new Toolkit();

    private final Clipboard clipboard = new Clipboard("system");
    private final EventQueue eventQueue = new EventQueue();

    public static Toolkit getDefaultToolkit(){ return INSTANCE; }
     
    public Dimension getScreenSize()
    {
        return new Dimension(1080, 1920);
    }
    
    public Clipboard getSystemClipboard(){ return clipboard; }

    public Image createImage(ImageProducer producer){ return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB); }

    // Best-effort in-memory image creation using AWT ImageIO shim.
    public Image createImage(byte[] imagedata)
    {
        // Tries the byte decoder first; if it throws, the same bytes are read again as a stream,
        // and if that also throws, the blank image below is returned.
        try { return ImageIO.fromBytes(imagedata); }
        catch(Exception e)
        { try{ return ImageIO.read(new ByteArrayInputStream(imagedata)); }
          catch(Exception ignored){} }
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }

    // Best-effort local file image load for desktop-compatible code.
    public Image createImage(String filename)
    {
        try { return ImageIO.read(new File(filename)); }
        catch(Exception ignored)
        {
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }
    }

    public int getMenuShortcutKeyMask(){ return 0; }

    public void sync(){}

    public Image getImage(String filename){ return createImage(filename); }

    /**
     * Both getImage overloads delegate to createImage, so each call loads the image again and
     * nothing is cached.
     */
    public Image getImage(URL url){ return createImage(url); }

    public Image createImage(URL url)
    {
        try { return ImageIO.read(url); }
        catch(Exception ignored){ return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB); }
    }

    public EventQueue getSystemEventQueue(){ return eventQueue; }

    protected EventQueue getSystemEventQueueImpl(){ return eventQueue; }

    public boolean isDynamicLayoutActive(){ return false; }
}
