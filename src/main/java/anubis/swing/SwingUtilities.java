/*
 * Static helpers classifying mouse buttons and forwarding runnables to the event queue;
 * isEventDispatchThread always reports false.
 */
package anubis.swing;

import anubis.awt.EventQueue;
import anubis.awt.event.MouseEvent;

public class SwingUtilities {

  public static boolean isLeftMouseButton(MouseEvent e) {
    // Button code 0 counts as left as well as 1; a null event is never left.
    return e != null && (e.getButton() == 1 || e.getButton() == 0);
  }

  public static boolean isMiddleMouseButton(MouseEvent e) {
    return e != null && e.getButton() == 2;
  }

  public static boolean isRightMouseButton(MouseEvent e) {
    // A popup-trigger event counts as right whatever its button code.
    return e != null && (e.getButton() == 3 || e.isPopupTrigger());
  }

  public static void invokeLater(Runnable r) {
    EventQueue.invokeLater(r);
  }

  public static void invokeAndWait(Runnable r) throws Exception {
    EventQueue.invokeAndWait(r);
  }

  public static boolean isEventDispatchThread() {
    return false;
  }
}
