/*
 * Receiver side of image production, with callbacks for dimensions, color model, hints and
 * properties, for pixel blocks as byte or int arrays, and for a completion status.
 */
package anubis.awt.image;

import java.util.Hashtable;

public interface ImageConsumer {

  void imageComplete(int status);

  void setColorModel(ColorModel model);

  void setDimensions(int width, int height);

  void setHints(int hintflags);

  void setPixels(int x, int y, int w, int h,
                 ColorModel model, byte[] pixels, int offset, int scansize);

  void setPixels(int x, int y, int w, int h,
                 ColorModel model, int[] pixels, int offset, int scansize);

  void setProperties(Hashtable< ?, ? > properties);
}
