/*
 * Shows a label and a 0-100 progress bar in a bordered panel on the popup layer of a window's
 * layered pane, centred horizontally and 30 pixels above the bottom. Both methods post their work
 * to the event dispatch thread with invokeLater, so calls from other threads apply in the order
 * they were posted. The window must be a RootPaneContainer, or the cast fails on the event thread.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/** Progress box shown at the bottom centre of a window; may be called from any thread. */
public class UIProgressBar {

    private final Window window;
    private final JPanel panel = new JPanel(new BorderLayout(0, 4));
    private final JLabel label = new JLabel();
    private final JProgressBar bar = new JProgressBar(0, 100);

    public UIProgressBar(Window window) {
        this.window = window;
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        panel.setBackground(UIColorScheme.PELRABEX_BACKGROUND);
        panel.add(label, BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);
    }

    /** Shows the text and progress (0-100, -1 = indeterminate). */
    public void showProgress(String text, int value) {
        SwingUtilities.invokeLater(() -> {
            label.setText(text);
            bar.setIndeterminate(value < 0);
            if(value >= 0) {
                bar.setValue(value);
            }
            JLayeredPane layers = ((RootPaneContainer) window).getLayeredPane();
            // The panel is added only once; later calls update and move the same panel.
            if(panel.getParent() != layers) {
                layers.add(panel, JLayeredPane.POPUP_LAYER);
            }
            Dimension size = panel.getPreferredSize();
            // Width is at least 300: in a 1000x700 pane with a preferred size of 240x50, the panel
            // goes to x = (1000-300)/2 = 350 and y = 700-50-30 = 620, with size 300x50.
            int width = Math.max(300, size.width);
            panel.setBounds((layers.getWidth() - width) / 2, layers.getHeight() - size.height - 30, width, size.height);
            panel.setVisible(true);
            panel.revalidate();
            panel.repaint();
        });
    }

    public void hideProgress() {
        SwingUtilities.invokeLater(() -> {
            // Turning indeterminate off stops the bar's animation while hidden; the panel stays in
            // the layered pane for the next showProgress.
            bar.setIndeterminate(false);
            panel.setVisible(false);
        });
    }
}
