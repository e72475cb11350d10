/*
 * Component whose constructors ignore the configuration, whose addNotify does nothing, and whose
 * getGraphicsConfiguration always returns null.
 */
package anubis.awt;

public class Canvas extends Component
{
    public Canvas() {}
    public Canvas(GraphicsConfiguration config) {}
    
    @Override
    public void addNotify() {}
    
    public GraphicsConfiguration getGraphicsConfiguration() { return null; }
}
