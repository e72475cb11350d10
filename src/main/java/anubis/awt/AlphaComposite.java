/*
 * Composite whose factories ignore the rule and alpha arguments and return a new instance holding
 * no state on every call.
 */
package anubis.awt;

public class AlphaComposite implements Composite
{
    public static final int SRC_OVER = 3;
    
    public static AlphaComposite getInstance(int rule) { return new AlphaComposite(); }
    public static AlphaComposite getInstance(int rule, float alpha) { return new AlphaComposite(); }
}
