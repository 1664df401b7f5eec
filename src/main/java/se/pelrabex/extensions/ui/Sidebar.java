/*
 * A sidebar panel: identity, title, two icon sizes, content and disposal.
 */
package se.pelrabex.extensions.ui;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface Sidebar {

    String getID();

    String getTitle();

    Icon getMediumIcon();

    Icon getSmallIcon();

    JComponent getContent();

    void dispose();
}
