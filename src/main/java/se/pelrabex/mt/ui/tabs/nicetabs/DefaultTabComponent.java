/*
 * Builds a tab header from a label and, when closable, a close button on its east side, and finds
 * its JTabbedPane by walking up its ancestors. A press on the header selects its tab, and the
 * button removes its tab. Each paint sets the label colour: the selected foreground while its tab
 * is selected and a colour was set, else the pane's foreground.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Tab header: icon, text, tooltip and an optional close button (removes its tab). Shows the selected foreground while
 * its tab is selected; {@code isStart} marks the first (start) tab, which gets a little more leading space.
 */
public class DefaultTabComponent extends JComponent {

    private final JLabel label;
    private Color selectedForeground;

    public DefaultTabComponent(String text, String tooltip, javax.swing.Icon icon, boolean closable, boolean isStart) {
        setLayout(new BorderLayout(4, 0));
        setOpaque(false);
        label = new JLabel(text, icon, JLabel.LEADING);
        // isStart adds 4 pixels of space before the label only.
        label.setBorder(BorderFactory.createEmptyBorder(0, isStart ? 4 : 0, 0, 0));
        setToolTipText(tooltip);
        // the tooltip makes this component take the clicks its tab needs
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The pane is null until this component sits inside one; the press is then
                // ignored.
                JTabbedPane tabs = tabbedPane();
                if(tabs != null) {
                    tabs.setSelectedIndex(tabs.indexOfTabComponent(DefaultTabComponent.this));
                }
            }
        });
        add(label, BorderLayout.CENTER);
        if(closable) {
            JButton close = new JButton("\u00d7");
            close.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            close.setContentAreaFilled(false);
            close.setFocusable(false);
            close.addActionListener(e -> {
                JTabbedPane tabs = tabbedPane();
                // indexOfTabComponent gives -1 once this component heads no tab, so a late click
                // removes nothing.
                int index = tabs == null ? -1 : tabs.indexOfTabComponent(this);
                if(index >= 0) {
                    tabs.removeTabAt(index);
                }
            });
            add(close, BorderLayout.EAST);
        }
    }

    public void setSelectedForeground(Color color) {
        selectedForeground = color;
        repaint();
    }

    private JTabbedPane tabbedPane() {
        return (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, this);
    }

    @Override
    protected void paintComponent(Graphics g) {
        JTabbedPane tabs = tabbedPane();
        // The >= 0 check matters because with no selected tab both indexes are -1, and a header
        // outside any tab would otherwise count as selected.
        boolean selected = tabs != null && tabs.getSelectedIndex() >= 0
                && tabs.getSelectedIndex() == tabs.indexOfTabComponent(this);
        Color fg = selected && selectedForeground != null ? selectedForeground : (tabs != null ? tabs.getForeground() : getForeground());
        // The colour is changed inside paint only when it differs, so a redundant update does not
        // request another repaint.
        if(!fg.equals(label.getForeground())) {
            label.setForeground(fg);
        }
        super.paintComponent(g);
    }
}
