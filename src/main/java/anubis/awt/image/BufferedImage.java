/*
 * In-memory image storing one int per pixel in a row-major array. Pixel reads and writes index
 * that array directly, with no bounds check or color conversion. getRaster wraps the same array,
 * so writes through the raster show up in the image, and the raster constructor likewise adopts an
 * int buffer's array.
 */
package anubis.awt.image;

import anubis.awt.Graphics;
import anubis.awt.Graphics2D;
import anubis.awt.Image;
import anubis.awt.Point;

import java.util.Hashtable;

public class BufferedImage extends Image {

  public final static int TYPE_3BYTE_BGR = 5;
  public final static int TYPE_INT_ARGB = 2;
  public final static int TYPE_INT_ARGB_PRE = 3;
  public final static int TYPE_INT_RGB = 1;

  private final int w;
  private final int h;
  private final int type;
  private final int[] data;
  private ColorModel colorModel;

  public BufferedImage(int w, int h, int type) {
    this.w = w;
    this.h = h;
    this.type = type;
    // Array length is w * h; e.g. 4 x 3 gives 12 ints.
    data = new int[w * h];
    colorModel = ColorModel.getRGBdefault();
  }

  public BufferedImage(
      ColorModel cm,
      WritableRaster raster,
      boolean isRasterPremultiplied,
      Hashtable< ?, ? > properties) {
    this.colorModel = cm;
    w = raster.getWidth();
    h = raster.getHeight();
    // Type is fixed to TYPE_INT_ARGB whatever color model is passed.
    type = TYPE_INT_ARGB;
    DataBuffer db = raster.getDataBuffer();
    if (db instanceof DataBufferInt) {
      data = ((DataBufferInt) db).getData();
    } else {
      // Non-int buffers get a fresh array of at least one element, so their pixels are not taken
      // over.
      data = new int[Math.max(1, w * h)];
    }
  }

  public int getWidth() {
    return w;
  }

  public int getHeight() {
    return h;
  }

  @Override
  public int getWidth(ImageObserver observer) {
    return w;
  }

  @Override
  public int getHeight(ImageObserver observer) {
    return h;
  }

  public int getType() {
    return type;
  }

  @Override
  public Graphics getGraphics() {
    return createGraphics();
  }

  public Graphics2D createGraphics() {
    return new Graphics2D();
  }

  public int getRGB(int x, int y) {
    // Row-major index: for width 4, pixel (1, 2) maps to 4 * 2 + 1 = 9.
    return data[ w * y + x ];
  }

  public void setRGB(int x, int y, int rgb) {
    data[ w * y + x ] = rgb;
  }

  /**
   * Copies a w x h block; a null rgbArray is allocated as h * scansize + offset ints. The
   * parameters w and h shadow the fields, so this.w is the image width.
   */
  public int[ ] getRGB(int startX, int startY, int w, int h,
                       int[ ] rgbArray, int offset, int scansize) {
    if (rgbArray == null) {
      rgbArray = new int[h * scansize + offset];
    }
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        rgbArray[ y * scansize + offset + x ] =
                data[ (startY + y) * this.w + (startX + x) ];
      }
    }
    return rgbArray;
  }

  /**
   * Writes the block back using the same index layout as the block getRGB.
   */
  public void setRGB(int startX, int startY, int w, int h,
                     int[ ] rgbArray, int offset, int scansize) {
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        data[ (startY + y) * this.w + (startX + x) ] =
                rgbArray[ y * scansize + offset + x ];
      }
    }
  }

  public WritableRaster getRaster() {
    return new WritableRaster(
            new SampleModel(w, h),
            new DataBufferInt(data, data.length),
            new Point());
  }

  public ColorModel getColorModel() {
    return colorModel;
  }
}
