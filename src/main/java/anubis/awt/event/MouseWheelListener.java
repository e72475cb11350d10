/*
 * Listener interface receiving mouse wheel movement events through one callback.
 */
package anubis.awt.event;

import java.util.EventListener;

public interface MouseWheelListener
    extends EventListener {

  void mouseWheelMoved(MouseWheelEvent e);

}
