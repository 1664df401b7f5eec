/*
 * A balloon-shaped popup menu that can show an arrow pointing at an anchor and an OK/Cancel bar.
 * Components a subclass adds go into an inner padded panel. The outer empty border reserves room
 * for the arrow on the side named by the direction field, and paintComponent fills and outlines
 * the body and the arrow inside that same geometry. A popup listener resets the confirmed flag
 * each time the popup is shown. On hide, it calls onCancel unless OK was pressed, then always
 * calls onHide. show(..., true) offsets the popup by its preferred size so the arrow side touches
 * the given point.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Pop-over balloon with an optional arrow pointing at its anchor and optional OK/Cancel buttons.
 * Subclasses add their content with {@code add(Component)}.
 */
public abstract class UIPopup extends JPopupMenu {

    /**
     * Arrow depth in pixels; it is also half the width of the arrow base, because the tip's base
     * points sit at plus and minus this value around the centre.
     */
    private static final int ARROW = 10;

    private final boolean arrow;
    /**
     * Holds the subclass content. It is transparent so the painted balloon shows through, with 8
     * px padding inside the balloon border.
     */
    private final JPanel content = new JPanel(new BorderLayout());
    /**
     * Side of the balloon that carries the arrow; the default UP puts the arrow on the top edge,
     * pointing up at an anchor above the popup.
     */
    private ShapeTools.Direction direction = ShapeTools.Direction.UP;
    /**
     * Lets the will-become-invisible listener tell the OK button apart from every other way the
     * popup closes.
     */
    private boolean confirmed;

    /**
     * @param arrow     draw an arrow pointing at the anchor point
     * @param buttons   show OK and Cancel buttons (OK runs onConfirm, Cancel onCancel)
     * @param closeable hides when the user clicks outside (always the case for a JPopupMenu)
     */
    public UIPopup(boolean arrow, boolean buttons, boolean closeable) {
        this.arrow = arrow;
        setLayout(new BorderLayout());
        setBackground(UIColorScheme.PELRABEX_BACKGROUND);
        content.setOpaque(false);
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // super.add places the panel on the popup itself, bypassing this class's add(Component),
        // which routes into content.
        super.add(content, BorderLayout.CENTER);
        if(buttons) {
            JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            bar.setOpaque(false);
            JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
            // The flag is set before setVisible(false), because hiding fires the listener
            // synchronously and it must already see the confirmation to skip onCancel; onConfirm
            // runs while the popup is still visible.
            ok.addActionListener(e -> {
                confirmed = true;
                onConfirm();
                setVisible(false);
            });
            JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
            // Cancel only hides; the listener then finds confirmed false and calls onCancel.
            cancel.addActionListener(e -> setVisible(false));
            bar.add(ok);
            bar.add(cancel);
            super.add(bar, BorderLayout.SOUTH);
        }
        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Reset on every show, so an OK from an earlier showing cannot suppress onCancel
                // this time.
                confirmed = false;
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Reached by Cancel, a click outside or any other hide that did not come from OK.
                if(!confirmed) {
                    onCancel();
                }
                onHide();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        // Applies the border for the initial UP direction.
        updateBorder();
    }

    protected abstract void onConfirm();

    protected void onCancel() {
    }

    protected void onHide() {
    }

    /**
     * Call before show: the new border changes the preferred size and the side where space is
     * reserved, and show(..., true) positions the popup from both.
     */
    public void setPreferredArrowDirection(ShapeTools.Direction direction) {
        this.direction = direction;
        updateBorder();
    }

    @Override
    public Component add(Component c) {
        // BorderLayout lays out only one CENTER component, so when add is called more than once
        // only the last component is laid out.
        content.add(c, BorderLayout.CENTER);
        return c;
    }

    /**
     * Shows the popup; with {@code pointAt} the arrow tip (or the popup edge) touches (x, y) of the invoker,
     * otherwise (x, y) is the popup's top-left corner like {@link #show(Component, int, int)}.
     */
    public void show(Component invoker, int x, int y, boolean pointAt) {
        if(!pointAt) {
            show(invoker, x, y);
            return;
        }
        // The preferred size includes the arrow strip. Example: DOWN, size 120x60, point (200,100)
        // gives show at (140,40); the bottom edge and arrow tip then land at y 100, and the tip's
        // x (w/2 = 60) lands at 200.
        Dimension d = getPreferredSize();
        switch(direction) {
            // The popup sits left of the point and is centred vertically, so the right-edge arrow
            // touches x.
            case RIGHT:
                show(invoker, x - d.width, y - d.height / 2);
                break;
            case LEFT:
                show(invoker, x, y - d.height / 2);
                break;
            case DOWN:
                show(invoker, x - d.width / 2, y - d.height);
                break;
            // UP and any other direction: the popup hangs below the point, centred horizontally.
            default:
                show(invoker, x - d.width / 2, y);
        }
    }

    private void updateBorder() {
        // The border is 1 px on every side for the outline, plus the arrow depth on the arrow
        // side. Example: arrow on, LEFT gives insets (1, 11, 1, 1).
        int a = arrow ? ARROW : 0;
        int top = direction == ShapeTools.Direction.UP ? a : 0;
        int left = direction == ShapeTools.Direction.LEFT ? a : 0;
        int bottom = direction == ShapeTools.Direction.DOWN ? a : 0;
        int right = direction == ShapeTools.Direction.RIGHT ? a : 0;
        setBorder(BorderFactory.createEmptyBorder(top + 1, left + 1, bottom + 1, right + 1));
    }

    @Override
    protected void paintComponent(Graphics g) {
        int a = arrow ? ARROW : 0;
        int w = getWidth();
        int h = getHeight();
        // The body rectangle is the component minus the arrow strip, shifted right or down when
        // the arrow is on the left or top.
        int x0 = direction == ShapeTools.Direction.LEFT ? a : 0;
        int y0 = direction == ShapeTools.Direction.UP ? a : 0;
        // Example: 200x100 with RIGHT gives bw 190; the tip base runs along x 189 from y 40 to 60,
        // and the point is at (199,50).
        int bw = w - (direction == ShapeTools.Direction.LEFT || direction == ShapeTools.Direction.RIGHT ? a : 0);
        int bh = h - (direction == ShapeTools.Direction.UP || direction == ShapeTools.Direction.DOWN ? a : 0);
        // Stays empty when the arrow is off, so the polygon fill and polyline add nothing.
        Polygon tip = new Polygon();
        if(arrow) {
            switch(direction) {
                case RIGHT:
                    tip.addPoint(bw - 1, h / 2 - a);
                    tip.addPoint(w - 1, h / 2);
                    tip.addPoint(bw - 1, h / 2 + a);
                    break;
                case LEFT:
                    tip.addPoint(a, h / 2 - a);
                    tip.addPoint(0, h / 2);
                    tip.addPoint(a, h / 2 + a);
                    break;
                case DOWN:
                    tip.addPoint(w / 2 - a, bh - 1);
                    tip.addPoint(w / 2, h - 1);
                    tip.addPoint(w / 2 + a, bh - 1);
                    break;
                default:
                    tip.addPoint(w / 2 - a, a);
                    tip.addPoint(w / 2, 0);
                    tip.addPoint(w / 2 + a, a);
            }
        }
        g.setColor(getBackground());
        g.fillRect(x0, y0, bw, bh);
        g.fillPolygon(tip);
        // The outline is drawn after the fill so it stays on top; the open polyline traces only
        // the two slanted sides, and the base lies on the rectangle's edge.
        g.setColor(UIColorScheme.PELRABEX_BORDER_COLOR);
        g.drawRect(x0, y0, bw - 1, bh - 1);
        g.drawPolyline(tip.xpoints, tip.ypoints, tip.npoints);
    }
}
