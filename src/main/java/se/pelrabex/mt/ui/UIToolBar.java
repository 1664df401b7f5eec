package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;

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

    /**
     * Action buttons show their icon, or their text when the icon has no image. A vertical bar is too narrow for
     * words across: there a button without image shows the first word of its text (the job; the tool tip keeps the
     * whole text), read from the top down.
     */
    public void addLeft(Component c) {
        if(c instanceof AbstractButton && ((AbstractButton) c).getAction() != null) {
            AbstractButton b = (AbstractButton) c;
            boolean blank = b.getIcon() instanceof HiDpiIcon && ((HiDpiIcon) b.getIcon()).isPlaceholder();
            if(blank && getOrientation() == VERTICAL && b.getText() != null && !b.getText().isEmpty()) {
                b.setIcon(new VerticalWords(b.getText().trim().split("\\s+")[0], b.getFontMetrics(b.getFont())));
                b.setHideActionText(true);
            } else {
                b.setHideActionText(b.getIcon() != null && !blank);
                if(blank) {
                    b.setIcon(null);
                }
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

    /** Words painted from the top down, in the button's colour (grey while disabled). */
    private static final class VerticalWords implements Icon {

        private final String words;
        private final FontMetrics metrics;

        VerticalWords(String words, FontMetrics metrics) {
            this.words = words;
            this.metrics = metrics;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setFont(metrics.getFont());
            g2.setColor(c.isEnabled() ? c.getForeground() : UIManager.getColor("Button.disabledText"));
            g2.rotate(Math.PI / 2, x, y);
            g2.drawString(words, x, y - metrics.getDescent());
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return metrics.getHeight();
        }

        @Override
        public int getIconHeight() {
            return metrics.stringWidth(words);
        }
    }
}
