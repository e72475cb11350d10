package anubis.awt.datatransfer;

/**
 * A named clipboard (desktop compatibility shim); it holds no contents.
 */
public class Clipboard {
  /**
   * Stored as given; a null name is not rejected.
   */
  private final String name;

  public Clipboard(String name) {
    this.name = name;
  }
}
