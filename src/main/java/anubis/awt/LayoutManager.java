/*
 * Contract for a layout policy that tracks named components and sizes and places a container's
 * children.
 */
package anubis.awt;

public interface LayoutManager
{
    void addLayoutComponent(String name, Component comp);
    void layoutContainer(Container parent);
    Dimension minimumLayoutSize(Container parent);
    Dimension preferredLayoutSize(Container parent);
    void removeLayoutComponent(Component comp);
}
