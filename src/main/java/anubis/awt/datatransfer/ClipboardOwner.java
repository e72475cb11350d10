/*
 * Callback interface notified when a clipboard stops holding this owner's contents.
 */
package anubis.awt.datatransfer;

public interface ClipboardOwner {

  void lostOwnership(Clipboard clipboard, Transferable contents);

}
