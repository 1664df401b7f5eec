/*
 * A root-pane UI that remembers the root pane it is installed on, so setIconAction can bind an
 * action to Alt+F1 in that pane's window-wide input map. The nested MouseCapturePanel is a
 * transparent layer that sizes itself to its parent and follows the parent's resizes through a
 * listener added in addNotify and removed in removeNotify. While its handler reports active,
 * contains() makes it hit only inside the computed area, so mouse events elsewhere reach the
 * components beneath. Pointer events it receives go to the handler, are consumed when the handler
 * returns true, and each one triggers a frame repaint.
 */
package se.pelrabex.mt.ui.laf.rootpane;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.plaf.basic.BasicRootPaneUI;

/**
 * Root pane UI of the product frames. The icon action is what clicking the application icon runs; it is also bound
 * to Alt+F1 on the root pane.
 */
public class PelrabexRootPaneUI extends BasicRootPaneUI {

    private static final String ICON_ACTION_KEY = "pelrabex.iconAction";

    /**
     * Set in installUI, so setIconAction may only be called after this UI is installed.
     */
    private JRootPane rootPane;

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        rootPane = (JRootPane) c;
    }

    /** Sets the action run by the application icon of the title bar (Alt+F1). */
    public void setIconAction(Action action) {
        // The action-map key links the keystroke binding to the action; calling again replaces the
        // earlier action under the same key.
        rootPane.getActionMap().put(ICON_ACTION_KEY, action);
        // WHEN_IN_FOCUSED_WINDOW fires the binding whichever component in the window has focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(javax.swing.KeyStroke.getKeyStroke("alt F1"), ICON_ACTION_KEY);
    }

    /** Receives the mouse events a {@link MouseCapturePanel} claims; true = consumed. */
    public interface CaptureHandler {

        /**
         * Asked on every hit test and every paint with the panel's current size; when it returns
         * false, the panel neither takes events nor paints.
         */
        boolean isActive(int width, int height);

        boolean mousePressed(MouseEvent e);

        boolean mouseReleased(MouseEvent e);

        boolean mouseMoved(MouseEvent e);

        boolean mouseDragged(MouseEvent e);

        boolean mouseExited(MouseEvent e);
    }

    /**
     * Transparent layer covering its parent (a layered pane). While the handler is active it claims the mouse events
     * inside {@code area(own bounds)}, hands them to the handler, and lets the painter draw over that area.
     */
    public static class MouseCapturePanel extends JComponent {

        private final JFrame frame;
        private final BiConsumer<Shape, Graphics2D> painter;
        /**
         * Maps the panel's own bounds to the claimed rectangle; it is re-evaluated on each use, so
         * the area follows resizes.
         */
        private final Function<Rectangle, Rectangle> area;
        private final CaptureHandler handler;
        /**
         * Kept in a field so the same instance can be removed from the parent in removeNotify.
         */
        private final ComponentAdapter parentListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                fitParent();
            }
        };

        public MouseCapturePanel(JFrame frame, BiConsumer<Shape, Graphics2D> painter, Function<Rectangle, Rectangle> area,
                CaptureHandler handler) {
            this.frame = frame;
            this.painter = painter;
            this.area = area;
            this.handler = handler;
            setOpaque(false);
            // One adapter serves as both mouse and motion listener; only these five events reach
            // the handler, while clicks and mouse-entered are not forwarded.
            MouseAdapter forward = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    after(e, handler.mousePressed(e));
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    after(e, handler.mouseReleased(e));
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    after(e, handler.mouseMoved(e));
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    after(e, handler.mouseDragged(e));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    after(e, handler.mouseExited(e));
                }
            };
            addMouseListener(forward);
            addMouseMotionListener(forward);
        }

        private void after(MouseEvent e, boolean consumed) {
            if(consumed) {
                e.consume();
            }
            // Repaints after every forwarded event, consumed or not, so the painter's output
            // follows the handler's state.
            frame.repaint();
        }

        private Rectangle currentArea() {
            return area.apply(new Rectangle(0, 0, getWidth(), getHeight()));
        }

        private void fitParent() {
            // Covers the parent from its origin, which assumes the parent is the layer the overlay
            // should span.
            setBounds(0, 0, getParent().getWidth(), getParent().getHeight());
        }

        @Override
        public void addNotify() {
            super.addNotify();
            // The parent is known only once the panel is added, so the resize listener is attached
            // here.
            getParent().addComponentListener(parentListener);
            // An initial fit is needed because a parent that is already sized may send no resize
            // event.
            fitParent();
        }

        @Override
        public void removeNotify() {
            // Detached before super.removeNotify, while the parent is still set.
            getParent().removeComponentListener(parentListener);
            super.removeNotify();
        }

        @Override
        public boolean contains(int x, int y) {
            // Outside the area, or whenever the handler is inactive, the panel reports no hit, so
            // Swing delivers the mouse event to the component underneath.
            return handler.isActive(getWidth(), getHeight()) && currentArea().contains(x, y);
        }

        @Override
        protected void paintComponent(Graphics g) {
            if(handler.isActive(getWidth(), getHeight())) {
                Graphics2D g2 = (Graphics2D) g.create();
                Rectangle r = currentArea();
                // Clipping to the area keeps the painter's drawing inside the claimed rectangle,
                // which is also passed to it as the shape.
                g2.clip(r);
                painter.accept(r, g2);
                g2.dispose();
            }
        }
    }
}
