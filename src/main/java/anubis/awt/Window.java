/*
 * Window container whose constructors ignore the owner and whose pack, ordering, dispose and
 * listener methods do nothing, so registered WindowListeners never receive events.
 */
package anubis.awt;

import anubis.awt.event.WindowListener;

public class Window extends Container
{
    public Window(Frame owner) {}
    public Window(Window owner) {}
    
    public void pack() {}
    public void toFront() {}
    public void toBack() {}
    public void dispose() {}
    
    public void addWindowListener(WindowListener l) {}
    
    public void removeWindowListener(WindowListener l) {}
}
