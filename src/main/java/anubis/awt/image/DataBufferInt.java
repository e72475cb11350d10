/*
 * Int-backed data buffer; the array-taking constructor keeps the caller's array, so changes
 * through either are shared.
 */
package anubis.awt.image;

public class DataBufferInt extends DataBuffer {

  protected int[] data;

  public DataBufferInt(int[] dataArray, int size) {
    super(TYPE_INT, size);
    this.data = dataArray;
  }

  public DataBufferInt(int size) {
    super(TYPE_INT, size);
    this.data = new int[size];
  }

  public int[] getData() {
    return data;
  }
}
