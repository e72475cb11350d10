/*
 * Abstract data store recording a data type code and an element count, both set at construction
 * and read through getters; the TYPE_ constants name the codes.
 */
package anubis.awt.image;

public abstract class DataBuffer {

  public final static int TYPE_BYTE = 0;
  public final static int TYPE_DOUBLE = 5;
  public final static int TYPE_FLOAT = 4;
  public final static int TYPE_INT = 3;
  public final static int TYPE_SHORT = 2;
  public final static int TYPE_USHORT = 1;
  protected int type;
  protected int size;

  public DataBuffer(int dataType, int size) {
    type = dataType;
    this.size = size;
  }

  public int getDataType() {
    return type;
  }

  public int getSize() {
    return size;
  }
}
