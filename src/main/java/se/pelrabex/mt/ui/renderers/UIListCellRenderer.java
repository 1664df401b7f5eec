package se.pelrabex.mt.ui.renderers;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * List/combo renderer with hover: the row under the mouse (client property "hoverRow" of the list, kept up to date
 * once the renderer has painted the list) gets the hover colour. Subclasses customise the label in
 * {@link #updateRendererComponent(JLabel, Object)}.
 */
public class UIListCellRenderer extends DefaultListCellRenderer {

    static final String HOVER_ROW = "hoverRow";

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, false);
        trackHover(list);
        setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        if(!isSelected && isHover(list, index)) {
            setBackground(UIColorScheme.PELRABEX_ITEM_HOVER);
        }
        updateRendererComponent(this, value);
        return this;
    }

    /** Hook to set text, icon, font… of the label for the value; does nothing by default. */
    public void updateRendererComponent(JLabel label, Object value) {
    }

    public static boolean isHover(JList<?> list, int index) {
        return index >= 0 && Integer.valueOf(index).equals(list.getClientProperty(HOVER_ROW));
    }

    private static void trackHover(JList<?> list) {
        if(list.getClientProperty(HOVER_ROW) != null) {
            return;
        }
        list.putClientProperty(HOVER_ROW, -1);
        MouseAdapter tracker = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int row = list.locationToIndex(e.getPoint());
                if(row >= 0 && !list.getCellBounds(row, row).contains(e.getPoint())) {
                    row = -1;
                }
                update(row);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                update(-1);
            }

            private void update(int row) {
                if(!Integer.valueOf(row).equals(list.getClientProperty(HOVER_ROW))) {
                    list.putClientProperty(HOVER_ROW, row);
                    list.repaint();
                }
            }
        };
        list.addMouseListener(tracker);
        list.addMouseMotionListener(tracker);
    }
}
