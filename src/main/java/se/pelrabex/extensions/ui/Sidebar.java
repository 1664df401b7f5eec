package se.pelrabex.extensions.ui;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface Sidebar {

    String getID();

    String getTitle();

    Icon getIcon();

    Icon getMediumIcon();

    Icon getSmallIcon();

    JComponent getContent();

    /** Options of the sidebar, or null. */
    SidebarSettings getSettings();

    void dispose();
}
