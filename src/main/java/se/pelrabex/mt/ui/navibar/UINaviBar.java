/*
 * Keeps an ordered list of navigation panels and one active panel, and rebuilds all of its Swing
 * content after every change. The center area holds the factory's header and the active panel's
 * content. The south area holds a large button for each index below preferredTopSize and a
 * right-aligned row of small buttons for the rest. Clicking a button calls setActive, which
 * rebuilds again.
 */
package se.pelrabex.mt.ui.navibar;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Outlook-style navigation bar: the active panel's header and content, below them one large button for each of the
 * first {@code preferredTopSize} panels and a row of small buttons for the others.
 */
public class UINaviBar extends JComponent {

    private final NaviComponentFactory factory;
    private final List<UINaviPanel> panels = new ArrayList<>();
    private final JPanel center = new JPanel(new BorderLayout());
    private final JPanel buttons = new JPanel(new BorderLayout());
    private int preferredTopSize;
    private UINaviPanel active;

    /**
     * The size is stored as given, without the clamp that setPreferredTopSize applies, and nothing
     * is built until a panel is added.
     */
    public UINaviBar(NaviComponentFactory factory, int preferredTopSize) {
        this.factory = factory;
        this.preferredTopSize = preferredTopSize;
        setLayout(new BorderLayout());
        add(center, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    public int getPreferredTopSize() {
        return preferredTopSize;
    }

    public void setPreferredTopSize(int size) {
        // A negative size becomes zero, making every button small; with size 2 and four panels,
        // two buttons are large and two small.
        preferredTopSize = Math.max(0, size);
        rebuild();
    }

    public void addNaviPanel(UINaviPanel panel) {
        if(panels.contains(panel)) {
            throw new IllegalArgumentException("Panel already added: " + panel.getTitle());
        }
        panels.add(panel);
        // The first panel added becomes active; later additions leave the active panel unchanged.
        if(active == null) {
            active = panel;
        }
        rebuild();
    }

    public void removeNaviPanel(UINaviPanel panel) {
        if(!panels.remove(panel)) {
            throw new IllegalArgumentException("Panel not in the bar: " + panel.getTitle());
        }
        if(active == panel) {
            // If the removed panel was active, the first remaining panel takes over, or none when
            // the bar is empty.
            active = panels.isEmpty() ? null : panels.get(0);
        }
        rebuild();
    }

    public void clear() {
        panels.clear();
        active = null;
        rebuild();
    }

    public void setActive(UINaviPanel panel) {
        if(!panels.contains(panel)) {
            throw new IllegalArgumentException("Panel not in the bar: " + panel.getTitle());
        }
        active = panel;
        rebuild();
    }

    public UINaviPanel getActiveNaviPanel() {
        return active;
    }

    public int getNaviPanelCount() {
        return panels.size();
    }

    public UINaviPanel getNaviPanel(int index) {
        return panels.get(index);
    }

    /** True if the panel is in the bar and can be selected. */
    public boolean isShowing(UINaviPanel panel) {
        return panels.contains(panel);
    }

    private void rebuild() {
        center.removeAll();
        if(active != null) {
            center.add(factory.createHeader(active), BorderLayout.NORTH);
            center.add(active.getContent(), BorderLayout.CENTER);
        }
        buttons.removeAll();
        // A new group each rebuild keeps at most one of the current buttons selected, the one for
        // active.
        ButtonGroup group = new ButtonGroup();
        JPanel large = new JPanel(new GridLayout(0, 1));
        JPanel small = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        for(int i = 0; i < panels.size(); i++) {
            UINaviPanel p = panels.get(i);
            boolean isLarge = i < preferredTopSize;
            AbstractButton b = factory.createButton(p, isLarge);
            b.setSelected(p == active);
            // setActive rebuilds the bar, so the clicked button is replaced by a new one.
            b.addActionListener(e -> setActive(p));
            group.add(b);
            (isLarge ? large : small).add(b);
        }
        buttons.add(large, BorderLayout.CENTER);
        // The small row is added only when some panel sits at or beyond preferredTopSize, so it
        // takes no space otherwise.
        if(small.getComponentCount() > 0) {
            buttons.add(small, BorderLayout.SOUTH);
        }
        revalidate();
        repaint();
    }
}
