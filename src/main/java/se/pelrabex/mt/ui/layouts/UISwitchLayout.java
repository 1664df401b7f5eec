/*
 * A layout that places every child at the parent's full inner size side by side, with child i at x
 * = left inset + offset + i * width. translate stores a new offset and lays the children out at
 * once, so repeated calls can slide the row. Preferred and minimum sizes are the largest child's
 * size plus insets. No per-child constraints are kept.
 */
package se.pelrabex.mt.ui.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * Lays the children in a row, each as large as the parent; {@link #translate(int, Container)} shifts the row
 * horizontally so a later child slides into view (translate(-width) shows the second child).
 */
public class UISwitchLayout implements LayoutManager2 {

    /**
     * Horizontal shift of the whole row in pixels; it persists, so any later relayout keeps the
     * current position.
     */
    private int offset;

    public void translate(int x, Container parent) {
        offset = x;
        // Lays out directly, rather than waiting for validation, so the new offset takes effect
        // immediately.
        layoutContainer(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized(parent.getTreeLock()) {
            Insets in = parent.getInsets();
            // Example: width 300 with no insets, three children and offset -300 put the children
            // at x -300, 0 and 300, so the second child fills the view.
            int w = parent.getWidth() - in.left - in.right;
            int h = parent.getHeight() - in.top - in.bottom;
            for(int i = 0; i < parent.getComponentCount(); i++) {
                parent.getComponent(i).setBounds(in.left + offset + i * w, in.top, w, h);
            }
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        // No upper bound, so the parent may grow freely.
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Takes the maximum rather than the sum, because each child is given the full view and only
     * one fills it at a time.
     */
    private Dimension size(Container parent, boolean preferred) {
        Dimension d = new Dimension();
        for(Component c : parent.getComponents()) {
            Dimension cd = preferred ? c.getPreferredSize() : c.getMinimumSize();
            d.width = Math.max(d.width, cd.width);
            d.height = Math.max(d.height, cd.height);
        }
        Insets in = parent.getInsets();
        d.width += in.left + in.right;
        d.height += in.top + in.bottom;
        return d;
    }

    /**
     * Constraints are ignored; a child's position comes only from its index in the container.
     */
    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        // Centred alignment on both axes.
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
