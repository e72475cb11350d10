package anubis.awt;

/**
 * An integer location, (0, 0) by default (desktop compatibility shim).
 */
public class Point
{
    /**
     * Public mutable fields; both start at zero on construction.
     */
    public int x;
    public int y;
}
