/*
 * Cursor that holds only an integer type code; the constants supply those codes and no other
 * behavior is attached.
 */
package anubis.awt;

public class Cursor
{
    public static final int DEFAULT_CURSOR = 0;
    public static final int CROSSHAIR_CURSOR = 1;
    public static final int TEXT_CURSOR = 2;
    public static final int WAIT_CURSOR = 3;
    public static final int HAND_CURSOR = 12;
    
    /**
     * getDefaultCursor returns this shared instance, while getPredefinedCursor makes a new Cursor
     * on each call, so compare cursors by getType rather than by identity.
     */
    private static final Cursor DEFAULT = new Cursor(DEFAULT_CURSOR);
    
    private final int type;
    
    public Cursor(int type) { this.type = type; }
    public static Cursor getDefaultCursor() { return DEFAULT; }
    public static Cursor getPredefinedCursor(int type) { return new Cursor(type); }
    public int getType() { return type; }
}
