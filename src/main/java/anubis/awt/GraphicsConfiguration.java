package anubis.awt;

/**
 * Carries no state; Canvas.getGraphicsConfiguration returns null rather than one.
 */
public class GraphicsConfiguration
{
    // Minimal configuration holder (desktop compatibility shim).
}
