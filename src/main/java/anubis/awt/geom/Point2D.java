package anubis.awt.geom;

/**
 * A location in floating point (desktop compatibility shim).
 */
public abstract class Point2D {
  /**
   * Shadows java.lang.Float inside Point2D; both coordinates start at 0.
   */
  public static class Float extends Point2D {
    public float x;
    public float y;
  }
}
