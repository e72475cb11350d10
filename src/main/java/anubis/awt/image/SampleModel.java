/*
 * Immutable width and height pair describing a raster's dimensions.
 */
package anubis.awt.image;

public class SampleModel {

  public final int width;
  public final int height;

  public SampleModel(int w, int h) {
    this.width = w;
    this.height = h;
  }
}
