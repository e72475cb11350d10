/*
 * Stroke whose constructors discard width, cap and join, so every instance holds no state.
 */
package anubis.awt;

public class BasicStroke implements Stroke
{
    public BasicStroke() {}
    public BasicStroke(float width) {}
    
    public BasicStroke(float width, int cap, int join) {}
}
