package anubis.awt;

/**
 * Marker type; Graphics2D.setPaint uses only Color instances.
 */
public interface Paint
{
    // Minimal marker interface (desktop compatibility shim).
}
