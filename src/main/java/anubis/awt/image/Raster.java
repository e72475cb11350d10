package anubis.awt.image;

/**
 * A rectangle of pixels over a data buffer (desktop compatibility shim).
 */
public class Raster {
  /**
   * Left for subclasses to set; until then the getters return null or 0.
   */
  protected SampleModel sampleModel;
  protected DataBuffer dataBuffer;
  protected int width;
  protected int height;

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public DataBuffer getDataBuffer() {
    return dataBuffer;
  }
}
