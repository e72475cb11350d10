package anubis.awt;

/**
 * An integer rectangle, empty by default (desktop compatibility shim).
 */
public class Rectangle
{
    /**
     * All four fields start at zero: an empty rectangle at the origin.
     */
    public int x;
    public int y;
    public int width;
    public int height;
}
