package anubis.awt;

/**
 * An RGB color (desktop compatibility shim).
 */
public class Color implements Paint
{
    /**
     * Graphics starts with this colour; rgb 0 is black.
     */
    public static final Color black = new Color(0);

    private final int rgb;

    public Color(int rgb) { this.rgb = rgb; }
}
