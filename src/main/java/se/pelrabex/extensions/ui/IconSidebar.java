/*
 * Base for sidebars whose id, title and icon name are fixed at construction; subclasses implement
 * the rest of Sidebar.
 */
package se.pelrabex.extensions.ui;

import javax.swing.Icon;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/** A sidebar with a fixed id, title and icon (icon:t24/ and t16/ + icon). */
public abstract class IconSidebar implements Sidebar {

    private final String id;
    private final String title;
    private final String icon;

    protected IconSidebar(String id, String title, String icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Icon getMediumIcon() {
        // Builds a new HiDpiIcon on every call: icon "tree.png" gives "icon:t24/tree.png" here and
        // "icon:t16/tree.png" for the small icon.
        return new HiDpiIcon(URLS.createURL("icon:t24/" + icon));
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/" + icon));
    }
}
