package anubis.awt;

/**
 * Minimal AWT-like exception (desktop compatibility shim).
 */
public class AWTException extends Exception
{
    /**
     * Checked exception, so callers such as the Robot constructor must declare or catch it.
     */
    public AWTException() { super(); }
    public AWTException(String m) { super(m); }
}
