/*
 * Contract through which a host gives an applet its context, base URLs and parameters; Applet only
 * calls getAppletContext on it.
 */
package anubis.applet;

import java.net.URL;

public interface AppletStub
{
    void appletResize(int width, int height);
    AppletContext getAppletContext();
    URL getCodeBase();
    URL getDocumentBase();
    String getParameter(String name);
    boolean isActive();
}
