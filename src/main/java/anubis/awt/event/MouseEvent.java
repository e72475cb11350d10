package anubis.awt.event;

import anubis.awt.AWTEvent;

/**
 * A mouse event with its button (desktop compatibility shim); 1 left, 2 middle, 3 right.
 */
public class MouseEvent extends AWTEvent {
  /**
   * Button 0 means no button, which is what a wheel event passes.
   */
  private final int button;
  private final boolean popupTrigger;

  public MouseEvent(int button, boolean popupTrigger) {
    this.button = button;
    this.popupTrigger = popupTrigger;
  }

  public int getButton() {
    return button;
  }

  public boolean isPopupTrigger() {
    return popupTrigger;
  }
}
