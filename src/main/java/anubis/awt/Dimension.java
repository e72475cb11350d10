package anubis.awt;

/**
 * A width and height pair (desktop compatibility shim).
 */
public class Dimension
{
    /**
     * Public and mutable; Component.setSize reads both fields when it is called.
     */
    public int width;
    public int height;

    public Dimension(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
