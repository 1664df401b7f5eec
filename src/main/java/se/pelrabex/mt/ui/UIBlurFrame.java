/*
 * A JFrame whose root pane keeps PelrabexRootPaneUI and whose glass pane is a translucent black
 * layer. A toolkit-wide listener gets window and component events. When the event's source is a
 * dialog owned by this frame, it checks whether any owned modal dialog is visible and shows or
 * hides the layer to match. dispose removes that listener.
 */
package se.pelrabex.mt.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;

import se.pelrabex.mt.ui.laf.rootpane.PelrabexRootPaneUI;

/** Product frame: PelrabexRootPaneUI root pane, content dimmed while a modal dialog it owns is open. */
public class UIBlurFrame extends JFrame {

    private final AWTEventListener dialogListener = this::dialogEvent;

    public UIBlurFrame() {
        JComponent dim = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                // Alpha 60 of 255 darkens the content lightly while leaving it readable.
                g.setColor(new Color(0, 0, 0, 60));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        // An empty mouse listener makes the visible glass pane take mouse events, so clicks do not
        // reach the dimmed content.
        dim.addMouseListener(new MouseAdapter() {
        });
        setGlassPane(dim);
        Toolkit.getDefaultToolkit().addAWTEventListener(dialogListener, AWTEvent.WINDOW_EVENT_MASK | AWTEvent.COMPONENT_EVENT_MASK);
    }

    @Override
    protected JRootPane createRootPane() {
        JRootPane rp = new JRootPane() {
            @Override
            public void updateUI() {
                // Overriding updateUI means a look-and-feel change keeps this UI instead of
                // installing the default root pane UI.
                setUI(new PelrabexRootPaneUI());
            }
        };
        rp.setOpaque(true);
        return rp;
    }

    private void dialogEvent(AWTEvent event) {
        if(event.getSource() instanceof Dialog && ((Dialog) event.getSource()).getOwner() == this) {
            boolean modalOpen = false;
            for(Window w : getOwnedWindows()) {
                // All owned windows are checked, not only the event's dialog, so the layer stays
                // while another modal dialog is still open.
                modalOpen |= w instanceof Dialog && ((Dialog) w).isModal() && w.isVisible();
            }
            getGlassPane().setVisible(modalOpen);
        }
    }

    @Override
    public void dispose() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(dialogListener);
        super.dispose();
    }
}
