/*
 * Contract for objects offering data in one or more flavors; getTransferData may throw for a
 * flavor it cannot supply.
 */
package anubis.awt.datatransfer;

import java.io.IOException;

public interface Transferable {

  Object getTransferData(DataFlavor flavor)
      throws UnsupportedFlavorException, IOException;

  DataFlavor[] getTransferDataFlavors();

  boolean isDataFlavorSupported(DataFlavor flavor);
}
