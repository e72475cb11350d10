package anubis.awt.geom;

/**
 * A rectangle in floating point, empty by default (desktop compatibility shim).
 */
public abstract class Rectangle2D {
  /**
   * Shadows java.lang.Float here; all fields start at 0, an empty rectangle.
   */
  public static class Float extends Rectangle2D {
    public float x;
    public float y;
    public float width;
    public float height;
  }
}
