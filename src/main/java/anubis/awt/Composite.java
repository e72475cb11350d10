package anubis.awt;

/**
 * Marker type with no methods, accepted by Graphics2D.setComposite.
 */
public interface Composite
{
    // Minimal composite-like interface (desktop compatibility shim).
}
