/*
 * A button that cannot take focus. When clicked, it opens a popup menu of the added actions just
 * below itself, and does nothing while no action has been added. It paints a small downward
 * triangle near its right edge, in space kept free by a wider right margin.
 */
package se.pelrabex.mt.ui.buttons;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/** Button opening a drop-down menu of its actions. */
public class UIDropDownButton extends JButton {

    private static final int ARROW = 4;

    private final JPopupMenu menu = new JPopupMenu();

    public UIDropDownButton() {
        setFocusable(false);
        Insets in = getMargin();
        // The extra 8 pixels on the right keep the arrow from overlapping the text.
        setMargin(new Insets(in.top, in.left, in.bottom, in.right + ARROW * 2));
        addActionListener(e -> {
            if(menu.getComponentCount() > 0) {
                menu.show(this, 0, getHeight());
            }
        });
    }

    public void addAction(Action action) {
        menu.add(action);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int x = getWidth() - ARROW * 2 - 2;
        // A 24-pixel-high button gets y = 12 - 2 = 10, so the 4-pixel-high triangle spans rows 10
        // to 14.
        int y = getHeight() / 2 - ARROW / 2;
        g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
        g.fillPolygon(new int[]{x, x + ARROW * 2, x + ARROW}, new int[]{y, y, y + ARROW}, 3);
    }
}
