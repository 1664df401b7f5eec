/*
 * A titled card that lists elements through a JList, with an optional action button below. The
 * card's own element list is the source of truth. Every change re-sorts it and rebuilds the list
 * model, and the previous selection is restored when an equal element is still present. Rows show
 * the painter's text for the element and take colours from a caller-supplied function, chosen by
 * selected, hovered or even/odd row. A double-click on a row, Enter or the button passes the row's
 * element to the action consumer.
 */
package se.pelrabex.mt.ui.list;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Titled dashboard card listing elements sorted by a comparator. Rows show the element painter's text (asked at each
 * paint); double-click, Enter or the action button run the action function on a row. Must be used on the EDT.
 */
public class UIDashboardEditableList<T> extends JPanel {

    /**
     * Keys passed to the colour function when colours are applied or a row is rendered.
     */
    public enum ColorArea {
        HOVER_ROW_BG, SELECTED_ROW_BG, ACTION_BG, TITLE_BG, BASE_BG, EVEN_ROW_BG, ODD_ROW_BG, ADD_BG, REMOVE_BG,
        SCROLL_THUMB, BORDER, INPUT_BORDER, ACTION_FG, ADD_FG, TITLE_FG, HOVER_ROW_FG, EVEN_ROW_FG, ODD_ROW_FG,
        SELECTED_ROW_FG, DISABLED_TEXT_FG
    }

    /**
     * A private copy, kept sorted by refresh; the model mirrors it after each refresh.
     */
    private final List<T> elements;
    /**
     * Null keeps insertion order.
     */
    private final Comparator<? super T> comparator;
    private final Consumer<? super T> onAction;
    private final Function<? super T, String> painter;
    private final DefaultListModel<T> model = new DefaultListModel<>();
    private final JList<T> list = new JList<>(model);
    private final JLabel title = new JLabel(" ");
    private final JButton actionButton = new JButton();
    private final JScrollPane scroll = new JScrollPane(list);
    /**
     * The default yields null for every area, which leaves the Swing components to inherit their
     * parent's colours and hides the border.
     */
    private Function<ColorArea, Color> colors = area -> null;
    /**
     * -1 while the pointer is over no row; refresh resets it because row indexes may shift.
     */
    private int hoverRow = -1;

    UIDashboardEditableList(List<T> elements, Comparator<? super T> comparator, Consumer<? super T> onAction,
            Function<? super T, String> painter) {
        super(new BorderLayout());
        // Copied so later changes to the caller's list do not reach the card.
        this.elements = new ArrayList<>(elements);
        this.comparator = comparator;
        this.onAction = onAction;
        this.painter = painter;

        title.setOpaque(true);
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        title.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        add(title, BorderLayout.NORTH);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new RowRenderer());
        scroll.setBorder(null);
        add(scroll, BorderLayout.CENTER);

        actionButton.setVisible(false);
        // Stays disabled until a row is selected.
        actionButton.setEnabled(false);
        actionButton.addActionListener(e -> runAction(list.getSelectedIndex()));
        list.addListSelectionListener(e -> actionButton.setEnabled(list.getSelectedIndex() >= 0));
        add(actionButton, BorderLayout.SOUTH);

        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2) {
                    runAction(rowAt(e));
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                setHover(rowAt(e));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setHover(-1);
            }
        };
        list.addMouseListener(mouse);
        list.addMouseMotionListener(mouse);
        list.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    runAction(list.getSelectedIndex());
                }
            }
        });
        // Fills the model from the initial elements, then applies the default colours.
        refresh();
        applyColors();
    }

    public void clear() {
        elements.clear();
        refresh();
    }

    public void addElement(T element) {
        elements.add(element);
        refresh();
    }

    public void removeElement(T element) {
        // Removes the first element equal to the argument; no match leaves the list unchanged but
        // still refreshes it.
        elements.remove(element);
        refresh();
    }

    public Collection<T> getElements() {
        // A snapshot in sorted order; later changes to the card are not reflected in it.
        return Collections.unmodifiableList(new ArrayList<>(elements));
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /** Text of the action button; the button is shown once a text is set. */
    public void setActionText(String text) {
        actionButton.setText(text);
        // Null hides the button; an empty string shows a button with no text.
        actionButton.setVisible(text != null);
    }

    public void setColorMap(Function<ColorArea, Color> colors) {
        this.colors = colors;
        applyColors();
    }

    private Color color(ColorArea area) {
        return colors.apply(area);
    }

    private void applyColors() {
        setBackground(color(ColorArea.BASE_BG));
        list.setBackground(color(ColorArea.BASE_BG));
        scroll.getViewport().setBackground(color(ColorArea.BASE_BG));
        title.setBackground(color(ColorArea.TITLE_BG));
        title.setForeground(color(ColorArea.TITLE_FG));
        actionButton.setBackground(color(ColorArea.ACTION_BG));
        actionButton.setForeground(color(ColorArea.ACTION_FG));
        Color border = color(ColorArea.BORDER);
        // A null border colour removes the border.
        setBorder(border == null ? null : BorderFactory.createLineBorder(border));
        repaint();
    }

    private void refresh() {
        // Captured before model.clear() drops the selection; clearing also disables the button
        // through the selection listener, and reselecting re-enables it.
        T selected = list.getSelectedValue();
        if(comparator != null) {
            elements.sort(comparator);
        }
        model.clear();
        elements.forEach(model::addElement);
        if(selected != null) {
            // false: the restored selection is not scrolled into view.
            list.setSelectedValue(selected, false);
        }
        hoverRow = -1;
    }

    private int rowAt(MouseEvent e) {
        int row = list.locationToIndex(e.getPoint());
        // locationToIndex returns the nearest row even for empty space under the last row.
        // Example: a click below row 2 of three gives index 2 but lies outside its cell bounds, so
        // the result is -1.
        return row >= 0 && list.getCellBounds(row, row).contains(e.getPoint()) ? row : -1;
    }

    private void setHover(int row) {
        // Repaints only when the hovered row changes, not on every mouse move.
        if(row != hoverRow) {
            hoverRow = row;
            list.repaint();
        }
    }

    private void runAction(int row) {
        // Guards against -1 from clicks in empty space or from an action with no selection.
        if(row >= 0 && row < model.size()) {
            onAction.accept(model.get(row));
        }
    }

    private class RowRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected,
                boolean focus) {
            // The painter is asked on every paint, so the row text reflects the element's current
            // state, while the order changes only on refresh.
            @SuppressWarnings("unchecked")
            String text = painter.apply((T) value);
            // Passes false for focus so no focus highlight is set; the border is replaced on the
            // next line anyway.
            super.getListCellRendererComponent(l, text, index, selected, false);
            setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            ColorArea bg;
            ColorArea fg;
            // Selection takes precedence over hover, and hover over striping. Example: an
            // unselected hovered row 3 uses the HOVER colours, and an unselected row 4 that is not
            // hovered uses the EVEN colours.
            if(selected) {
                bg = ColorArea.SELECTED_ROW_BG;
                fg = ColorArea.SELECTED_ROW_FG;
            } else if(index == hoverRow) {
                bg = ColorArea.HOVER_ROW_BG;
                fg = ColorArea.HOVER_ROW_FG;
            } else if(index % 2 == 0) {
                bg = ColorArea.EVEN_ROW_BG;
                fg = ColorArea.EVEN_ROW_FG;
            } else {
                bg = ColorArea.ODD_ROW_BG;
                fg = ColorArea.ODD_ROW_FG;
            }
            setBackground(color(bg));
            // A disabled list draws the text of every row in DISABLED_TEXT_FG, whatever the row's
            // state.
            setForeground(l.isEnabled() ? color(fg) : color(ColorArea.DISABLED_TEXT_FG));
            return this;
        }
    }
}
