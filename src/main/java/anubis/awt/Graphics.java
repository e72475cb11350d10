package anubis.awt;

/**
 * Drawing context (desktop compatibility shim); it keeps the current color only.
 */
public class Graphics
{
    /**
     * Starts black, so a fresh context has a colour before setColor.
     */
    protected Color color = Color.black;

    public void setColor(Color c) { color = c; }
}
