/*
 * Raster taking its width and height from a non-null sample model; the location argument is not
 * stored.
 */
package anubis.awt.image;

import anubis.awt.Point;

public class WritableRaster extends Raster {

  public WritableRaster(SampleModel model, DataBuffer buffer, Point location) {
    this.sampleModel = model;
    this.dataBuffer = buffer;
    if (model != null) {
      this.width = model.width;
      this.height = model.height;
    }
  }
}
