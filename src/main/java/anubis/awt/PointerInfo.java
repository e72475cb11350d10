/*
 * Pointer location is always a new default Point, whatever the pointer's real position.
 */
package anubis.awt;

public class PointerInfo
{
    public Point getLocation() { return new Point(); }
}
