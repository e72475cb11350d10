/*
 * Icon wrapping an optional image; only the image constructor stores one, and width and height
 * report zero when no image is held. Painting draws nothing.
 */
package anubis.swing;

import anubis.awt.Component;
import anubis.awt.Graphics;
import anubis.awt.Image;

public class ImageIcon {

  private Image image;

  public ImageIcon() {
  }

  public ImageIcon(Image image) {
    this.image = image;
  }

  public ImageIcon(String filename) {
  }

  public ImageIcon(byte[] imageData) {
  }

  public Image getImage() {
    return image;
  }

  public int getIconWidth() {
    return image == null ? 0 : image.getWidth(null);
  }

  public int getIconHeight() {
    return image == null ? 0 : image.getHeight(null);
  }

  public void paintIcon(Component component, Graphics graphics, int x, int y) {
  }
}
