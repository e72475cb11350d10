/*
 * Listener interface with separate callbacks for mouse drags and plain moves.
 */
package anubis.awt.event;

import java.util.EventListener;

public interface MouseMotionListener
    extends EventListener {

  void mouseDragged(MouseEvent e);

  void mouseMoved(MouseEvent e);

}
