/*
 * Adapts a plug-in sidebar to the navigation bar's panel type by forwarding each query to the
 * wrapped sidebar; nothing is cached, so every call returns the sidebar's current values.
 */
package galvovan.sidebars;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.mt.ui.navibar.UINaviPanel;

/**
 * Shows a plug-in {@link Sidebar} as a panel of the navigation bar.
 */
public class NaviWrapper extends UINaviPanel {

    private final Sidebar sidebar;

    public NaviWrapper(Sidebar sidebar) {
        this.sidebar = sidebar;
    }

    public String getID() {
        return sidebar.getID();
    }

    @Override
    public String getTitle() {
        return sidebar.getTitle();
    }

    @Override
    public Icon getIcon() {
        // The panel's regular icon is the sidebar's medium-sized one.
        return sidebar.getMediumIcon();
    }

    @Override
    public Icon getSmallIcon() {
        return sidebar.getSmallIcon();
    }

    @Override
    public JComponent getContent() {
        return sidebar.getContent();
    }
}
