/*
 * Supplies Swing menu items, typed to allow any JMenuItem subclass.
 */
package se.pelrabex.extensions.ui;

import java.util.Collection;

import javax.swing.JMenuItem;

public interface HelpActionProvider {

    Collection<? extends JMenuItem> getHelpItems();
}
