/*
 * Abstract pixel-to-RGB conversion holding the bits per pixel; getRGBdefault returns a 32-bit
 * direct model with red, green and blue masks and no alpha mask.
 */
package anubis.awt.image;

public abstract class ColorModel {

  protected int pixel_bits;

  public ColorModel(int bits) {
    pixel_bits = bits;
  }

  public int getPixelSize() {
    return pixel_bits;
  }

  public SampleModel createCompatibleSampleModel(int w, int h) {
    return new SampleModel(w, h);
  }

  public static ColorModel getRGBdefault() {
    return new DirectColorModel(32, 0x00ff0000, 0x0000ff00, 0x000000ff);
  }

  public abstract int getRGB(int pixel);
}
