package anubis.awt.event;

/**
 * A wheel turn (desktop compatibility shim); it carries no button.
 */
public class MouseWheelEvent extends MouseEvent {
  public MouseWheelEvent() {
    // Button 0 and no popup trigger, since a wheel turn presses nothing.
    super(0, false);
  }
}
