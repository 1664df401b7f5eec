package se.pelrabex.mt.ui;

import java.awt.Component;

import javax.swing.AbstractButton;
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
        JButton b = new JButton(action);
        b.setFocusable(false);
        addLeft(b);
    }

    /** Action buttons show their icon, or their text when the icon has no image. */
    public void addLeft(Component c) {
        if(c instanceof AbstractButton && ((AbstractButton) c).getAction() != null) {
            AbstractButton b = (AbstractButton) c;
            boolean blank = b.getIcon() instanceof HiDpiIcon && ((HiDpiIcon) b.getIcon()).isPlaceholder();
            b.setHideActionText(b.getIcon() != null && !blank);
            if(blank) {
                b.setIcon(null);
            }
        }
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
}
