/*
 * Listener interface with separate callbacks for gaining and losing focus.
 */
package anubis.awt.event;

import java.util.EventListener;

public interface FocusListener
    extends EventListener {

  void focusGained(FocusEvent e);

  void focusLost(FocusEvent e);

}
