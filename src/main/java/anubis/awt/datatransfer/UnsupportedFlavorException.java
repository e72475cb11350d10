/*
 * Checked exception whose message is the flavor's string form, or "null" for null.
 */
package anubis.awt.datatransfer;

public class UnsupportedFlavorException extends Exception {

  public UnsupportedFlavorException(DataFlavor flavor) {
    super(String.valueOf(flavor));
  }
}
