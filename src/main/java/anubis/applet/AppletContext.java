package anubis.applet;

/**
 * The page an applet runs in (desktop compatibility shim); it has nothing to implement.
 */
public interface AppletContext
{
}
