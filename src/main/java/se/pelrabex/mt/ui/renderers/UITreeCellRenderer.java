/*
 * Renders tree rows like the default renderer, but paints an unselected row in the hover colour
 * while the mouse is over it. The first render of a tree installs a mouse tracker, which stores
 * the hovered row in the tree's "hoverRow" client property and repaints the tree when that row
 * changes. Each render reads that property.
 */
package se.pelrabex.mt.ui.renderers;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/** Tree renderer painting the row under the mouse (tree client property "hoverRow") in the hover colour. */
public class UITreeCellRenderer extends DefaultTreeCellRenderer {

    public UITreeCellRenderer() {
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // Focus is always passed as false, so the default renderer's focus indicator never
        // appears.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, false);
        trackHover(tree);
        boolean hover = !sel && row >= 0 && Integer.valueOf(row).equals(tree.getClientProperty(UIListCellRenderer.HOVER_ROW));
        // The renderer instance is reused for every row, so opacity is reset on each call;
        // otherwise a hover background would leak into later rows.
        setOpaque(hover);
        if(hover) {
            setBackground(UIColorScheme.PELRABEX_ITEM_HOVER);
        }
        return this;
    }

    private static void trackHover(JTree tree) {
        // A non-null property marks a tree that is already tracked, so the listeners are added
        // only once per tree.
        if(tree.getClientProperty(UIListCellRenderer.HOVER_ROW) != null) {
            return;
        }
        tree.putClientProperty(UIListCellRenderer.HOVER_ROW, -1);
        MouseAdapter tracker = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // getRowForLocation gives -1 away from any row, which clears the hover.
                update(tree.getRowForLocation(e.getX(), e.getY()));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                update(-1);
            }

            private void update(int row) {
                if(!Integer.valueOf(row).equals(tree.getClientProperty(UIListCellRenderer.HOVER_ROW))) {
                    tree.putClientProperty(UIListCellRenderer.HOVER_ROW, row);
                    tree.repaint();
                }
            }
        };
        tree.addMouseListener(tracker);
        tree.addMouseMotionListener(tracker);
    }
}
