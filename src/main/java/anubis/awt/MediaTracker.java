/*
 * Image-load tracker that reports every load as finished. Images and ids are discarded, waitForAll
 * returns at once, checkAll is true, statusAll gives COMPLETE, and no error is ever reported.
 */
package anubis.awt;

public class MediaTracker
{
    public static final int ABORTED = 2;
    public static final int COMPLETE = 8;
    public static final int ERRORED = 4;
    public static final int LOADING = 1;
    
    public MediaTracker(Component comp) {}
    
    public void addImage(Image image, int id) {}
    public boolean checkAll() { return true; }
    public void waitForAll() {}
    public int statusAll(boolean load) { return COMPLETE; }
    public boolean isErrorAny() { return false; }
    public boolean isErrorID(int id) { return false; }
}
