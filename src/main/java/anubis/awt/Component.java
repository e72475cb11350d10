package anubis.awt;

/**
 * Base of the AWT-like widget tree (desktop compatibility shim); it only keeps the size it is
 * given.
 */
public class Component
{
    private int width;
    private int height;

    public void setSize(Dimension d) { setSize(d.width, d.height); }

    /**
     * Both values are stored as given; zero or negative sizes are not rejected.
     */
    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * There is no native peer, so this does nothing.
     */
    public void addNotify() {}
}
