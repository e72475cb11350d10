/*
 * Holds a color space type code; getInstance wraps any given code in a new instance, which getType
 * returns unchanged.
 */
package anubis.awt.color;

public class ColorSpace {
  public static final int CS_sRGB = 1000;

  public static final int TYPE_RGB = 5;

  private final int type;

  protected ColorSpace(int type) {
    this.type = type;
  }

  public static ColorSpace getInstance(int colorspace) {
    return new ColorSpace(colorspace);
  }

  public int getType() {
    return type;
  }
}
