/*
 * Hint map built on HashMap in which each key and value constant is a distinct plain object, so
 * hints match only by identity and carry no meaning beyond it. Graphics2D.setRenderingHints
 * ignores any map passed to it.
 */
package anubis.awt;

import java.util.HashMap;

public class RenderingHints extends HashMap<Object, Object>
{
    // Common AWT hints used by the code base.
    public static final Key KEY_ANTIALIASING = new Key();
    public static final Object VALUE_ANTIALIAS_ON = new Object();
    public static final Object VALUE_ANTIALIAS_OFF = new Object();
    public static final Key KEY_STROKE_CONTROL = new Key();
    public static final Object VALUE_STROKE_PURE = new Object();
    public static final Key KEY_RENDERING = new Key();
    public static final Object VALUE_RENDER_QUALITY = new Object();
    public static final Object VALUE_RENDER_SPEED = new Object();
    public static final Object VALUE_RENDER_DEFAULT = new Object();
    public static final Key KEY_INTERPOLATION = new Key();
    public static final Object VALUE_INTERPOLATION_BILINEAR = new Object();
    public static final Object VALUE_INTERPOLATION_NEAREST_NEIGHBOR = new Object();
    public static final Object VALUE_INTERPOLATION_BICUBIC = new Object();

    /**
     * Key adds nothing to Object, so equality and hashing are by identity and each Key constant is
     * its own map key.
     */
    public static class Key {}

    /**
     * Starts with exactly one entry; more can be added with put, since the class is a HashMap.
     */
    public RenderingHints(Key key, Object value)
    {
        put(key, value);
    }
}
