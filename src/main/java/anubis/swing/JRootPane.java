/*
 * Root pane type with no members of its own beyond Container.
 */
package anubis.swing;

import anubis.awt.Container;

public class JRootPane extends Container {

}
