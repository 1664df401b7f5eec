/*
 * A JDialog with the product background on its content pane; pressing Escape anywhere in the
 * window sends a WINDOW_CLOSING event.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/** Product dialog base: product background, closes on Escape. */
public class UIDialog extends JDialog {

    public UIDialog(Frame owner, boolean modal) {
        super(owner, modal);
        getContentPane().setBackground(UIColorScheme.PELRABEX_BACKGROUND);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "uidialog.close");
        rootPane.getActionMap().put("uidialog.close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sending WINDOW_CLOSING instead of calling dispose lets the default close
                // operation and any window listeners handle Escape just as they handle the
                // window's close button.
                dispatchEvent(new java.awt.event.WindowEvent(UIDialog.this, java.awt.event.WindowEvent.WINDOW_CLOSING));
            }
        });
    }
}
