/*
 * Applet built on Container whose lifecycle methods do nothing. The code base and document base
 * are the same fixed file URL, and getParameter never finds a value.
 */
package anubis.applet;

import anubis.awt.Container;
import anubis.awt.Dimension;

import java.net.URL;

public class Applet extends Container
{
    private AppletStub stub;
    public void setStub(AppletStub stub){ this.stub = stub; }
    public void init(){}
    public void start(){}
    public void stop(){}
    public void destroy(){}
     
    public URL getCodeBase()
    {
        try{ return new URL("file:///android/"); }catch(Exception e){ return null; }
    }
     
    public URL getDocumentBase(){ return getCodeBase(); }
     
    public String getParameter(String name)
    {
        return null;
    }
     
    /**
     * With no stub set, each call returns a new empty anonymous AppletContext.
     */
    public AppletContext getAppletContext(){ return stub != null ? stub.getAppletContext() : new AppletContext(){}; }
    public boolean isActive(){ return true; }
    public void resize(Dimension d){ setSize(d); }
    public void resize(int width, int height){ setSize(width, height); }
}
