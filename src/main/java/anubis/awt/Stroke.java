package anubis.awt;

/**
 * Marker type; Graphics2D.setStroke ignores any value.
 */
public interface Stroke
{
    // Minimal marker interface (desktop compatibility shim).
}
