/*
 * Dialog helpers that show nothing: message dialogs return at once, confirm dialogs always answer
 * YES_OPTION and the input dialog returns null. The constants hold message and option codes, and
 * several share values, e.g. YES_OPTION, OK_OPTION and YES_NO_OPTION are all 0.
 */
package anubis.swing;

import anubis.awt.Component;

public class JOptionPane {

  public static final int CANCEL_OPTION = 2;
  public static final int ERROR_MESSAGE = 0;
  public static final int INFORMATION_MESSAGE = 1;
  public static final int NO_OPTION = 1;
  public static final int OK_OPTION = 0;
  public static final int PLAIN_MESSAGE = -1;
  public static final int QUESTION_MESSAGE = 3;
  public static final int WARNING_MESSAGE = 2;
  public static final int YES_NO_OPTION = 0;
  public static final int YES_OPTION = 0;

  public static void showMessageDialog(Component parentComponent, Object message) {
  }

  public static void showMessageDialog(Component parentComponent, Object message, String title, int messageType) {
  }

  public static int showConfirmDialog(Component parentComponent, Object message) {
    return YES_OPTION;
  }

  public static int showConfirmDialog(Component parentComponent, Object message, String title, int optionType) {
    return YES_OPTION;
  }

  public static String showInputDialog(Component parentComponent, Object message) {
    return null;
  }
}
