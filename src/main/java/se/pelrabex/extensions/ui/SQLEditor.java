/*
 * SQL editor service, registered by ToolsActivator, shown over an owner frame.
 */
package se.pelrabex.extensions.ui;

import javax.swing.JFrame;

public interface SQLEditor {

    void show(JFrame owner, boolean modal);
}
