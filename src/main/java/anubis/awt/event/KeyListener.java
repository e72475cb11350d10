/*
 * Listener interface with separate callbacks for key press, release and typing events.
 */
package anubis.awt.event;

import java.util.EventListener;

public interface KeyListener
    extends EventListener {

  void keyPressed(KeyEvent e);

  void keyReleased(KeyEvent e);

  void keyTyped(KeyEvent e);

}
