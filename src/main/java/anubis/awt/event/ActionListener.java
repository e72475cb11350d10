/*
 * Listener interface receiving action events through a single callback method.
 */
package anubis.awt.event;

import java.util.EventListener;

public interface ActionListener
    extends EventListener {

  void actionPerformed(ActionEvent e);

}
