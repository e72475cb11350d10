/*
 * Describes a data format for transfers; every instance reports plain text as its MIME type,
 * whatever arguments it was built with.
 */
package anubis.awt.datatransfer;

import java.io.Serializable;

public class DataFlavor implements Serializable {

  public final static DataFlavor stringFlavor = new DataFlavor();
  public DataFlavor() {
  }
  public DataFlavor(String mimeType, String humanPresentableName) {
  }
  public String getMimeType() {
    return "text/plain";
  }
}
