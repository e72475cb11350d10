/*
 * Desktop integration that reports no support: isDesktopSupported and isSupported always return
 * false, and browse and open return without doing anything.
 */
package anubis.awt;

import java.io.File;
import java.net.URI;

// AWT shim class.
public class Desktop
{
    public enum Action { BROWSE, OPEN, EDIT, PRINT, MAIL }

    private static final Desktop INSTANCE = new Desktop();

    public static boolean isDesktopSupported() { return false; }
    public static Desktop getDesktop() { return INSTANCE; }

    public boolean isSupported(Action action) { return false; }
    public void browse(URI uri) {}
    public void open(File f) {}
}
