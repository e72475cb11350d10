/*
 * Robot that reads every pixel as Color.black and ignores mouse moves.
 */
package anubis.awt;

public class Robot
{
    public Robot() throws AWTException {}
    
    public Color getPixelColor(int x, int y) { return Color.black; }
    
    public void mouseMove(int x, int y) {}
}
