package se.pelrabex.mt.ui.dialog;

import java.awt.Component;

import javax.swing.JOptionPane;

/** One-line text input dialog. */
public class UIInputDialog {

    private UIInputDialog() {
    }

    /**
     * Asks for a text, pre-filled with {@code initial}; returns null on cancel. With {@code allowEmpty} false an
     * empty (blank) answer counts as cancel.
     */
    public static String showInputDialog(Component parent, String title, String initial, boolean allowEmpty) {
        Object answer = JOptionPane.showInputDialog(parent, title, title, JOptionPane.PLAIN_MESSAGE, null, null, initial);
        if(answer == null) {
            return null;
        }
        String text = answer.toString().trim();
        return text.isEmpty() && !allowEmpty ? null : text;
    }
}
