package se.pelrabex.mt.ui.renderers;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Table renderer with hover: the row under the mouse is the table's client property "hoverRow" (kept up to date
 * once the renderer has painted the table). Subclasses customise the label in
 * {@link #updateRendererComponent(JLabel, Object)}.
 */
public class UITableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        trackHover(table);
        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        if(!isSelected && isHover(table, row)) {
            setBackground(UIColorScheme.PELRABEX_ITEM_HOVER);
        }
        updateRendererComponent(this, value);
        return this;
    }

    /** Hook to set text, icon, font… of the label for the value; does nothing by default. */
    public void updateRendererComponent(JLabel label, Object value) {
    }

    public static boolean isHover(JTable table, int row) {
        return row >= 0 && Integer.valueOf(row).equals(table.getClientProperty(UIListCellRenderer.HOVER_ROW));
    }

    private static void trackHover(JTable table) {
        if(table.getClientProperty(UIListCellRenderer.HOVER_ROW) != null) {
            return;
        }
        table.putClientProperty(UIListCellRenderer.HOVER_ROW, -1);
        MouseAdapter tracker = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                update(table.rowAtPoint(e.getPoint()));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                update(-1);
            }

            private void update(int row) {
                if(!Integer.valueOf(row).equals(table.getClientProperty(UIListCellRenderer.HOVER_ROW))) {
                    table.putClientProperty(UIListCellRenderer.HOVER_ROW, row);
                    table.repaint();
                }
            }
        };
        table.addMouseListener(tracker);
        table.addMouseMotionListener(tracker);
    }
}
