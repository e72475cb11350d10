/*
 * Color model defined by per-channel bit masks stored at construction; getRGB returns the pixel
 * value unchanged, so the masks play no part in conversion.
 */
package anubis.awt.image;

import anubis.awt.color.ColorSpace;

public class DirectColorModel extends ColorModel {

  private final int rmask;
  private final int gmask;
  private final int bmask;
  private final int amask;

  public DirectColorModel(int bits, int r, int g, int b) {
    // The four-mask form sets the alpha mask to zero.
    this(bits, r, g, b, 0);
  }

  public DirectColorModel(int bits, int r, int g, int b, int a) {
    super(bits);
    this.rmask = r;
    this.gmask = g;
    this.bmask = b;
    this.amask = a;
  }

  /**
   * Color space, premultiplication flag and transfer type are accepted but not kept.
   */
  public DirectColorModel(ColorSpace space, int bits,
                          int r, int g, int b, int a,
                          boolean isAlphaPremultiplied,
                          int transferType) {
    this(bits, r, g, b, a);
  }

  @Override
  public int getRGB(int pixel) {
    return pixel;
  }

  @Override
  public SampleModel createCompatibleSampleModel(int w, int h) {
    return new SampleModel(w, h);
  }
}
