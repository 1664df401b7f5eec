package se.pelrabex.mt.ui;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

/** Tool bar with a leading (left, or top when vertical) button group. */
public class UIToolBar extends JToolBar {

    private int leadingCount;

    public UIToolBar(int orientation) {
        super(orientation);
        setFloatable(false);
        setRollover(true);
    }

    public void addLeft(Action action) {
        addLeft(createButton(action));
    }

    public void addLeft(Component c) {
        add(c, leadingCount++);
    }

    public void addSeparatorLeft() {
        addLeft(new JToolBar.Separator());
    }

    public void addTop(Action action) {
        addLeft(action);
    }

    public void addTop(Component c) {
        addLeft(c);
    }

    private JButton createButton(Action action) {
        JButton b = new JButton(action);
        Object icon = action.getValue(Action.SMALL_ICON);
        // without its image a button shows its text
        b.setHideActionText(icon != null && !(icon instanceof HiDpiIcon && ((HiDpiIcon) icon).isPlaceholder()));
        b.setFocusable(false);
        return b;
    }
}
