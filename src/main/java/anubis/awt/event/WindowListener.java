/*
 * Listener interface with seven callbacks covering a window's opening, closing, activation,
 * deactivation, iconifying and deiconifying.
 */
package anubis.awt.event;

import java.util.EventListener;

public interface WindowListener
    extends EventListener {

  void windowActivated(WindowEvent e);

  void windowClosed(WindowEvent e);

  void windowClosing(WindowEvent e);

  void windowDeactivated(WindowEvent e);

  void windowDeiconified(WindowEvent e);

  void windowIconified(WindowEvent e);

  void windowOpened(WindowEvent e);

}
