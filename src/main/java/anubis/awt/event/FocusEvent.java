package anubis.awt.event;

import anubis.awt.AWTEvent;

/**
 * Event type handed to its listener interface (desktop compatibility shim); it carries nothing.
 */
public class FocusEvent extends AWTEvent {
}
