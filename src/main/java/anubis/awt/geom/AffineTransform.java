/*
 * Affine transform whose setters keep no state, so transform only copies coordinates from source
 * to destination and every instance acts as the identity.
 */
package anubis.awt.geom;

import java.io.Serializable;

public class AffineTransform implements Cloneable, Serializable {

  public AffineTransform() {
  }

  public AffineTransform(
      double m00, double m10, double m01, double m11,
      double m02, double m12) {
  }

  public void setToIdentity() {}

  public void translate(double tx, double ty) {}

  public void scale(double sx, double sy) {}

  public void rotate(double theta) {}

  @Override
  public Object clone() {
    // Returns a fresh default transform; the class has no fields, so there is nothing to copy.
    return new AffineTransform();
  }

  /**
   * Copies numPts x,y pairs, hence 2 * numPts values; e.g. numPts 3 copies six floats. The copy is
   * skipped when source and destination already coincide.
   */
  public void transform(float[] src, int srcOff,
                        float[] dst, int dstOff, int numPts) {
    if (src != dst || srcOff != dstOff) {
      System.arraycopy(src, srcOff, dst, dstOff, numPts + numPts);
    }
  }

  public void transform(double[] src, int srcOff,
                        double[] dst, int dstOff, int numPts) {
    if (src != dst || srcOff != dstOff) {
      System.arraycopy(src, srcOff, dst, dstOff, numPts + numPts);
    }
  }
}
