package se.pelrabex.mt.ui.dialog;

import galvovan.language.Babel;

import java.awt.Component;

import javax.swing.JOptionPane;

/** One-line text input dialog. */
public class UIInputDialog {

    private UIInputDialog() {
    }

    /**
     * Asks for a text, pre-filled with {@code initial}; returns null on cancel. With {@code allowEmpty} false an
     * empty (blank) answer is refused with a message and asked again.
     */
    public static String showInputDialog(Component parent, String title, String initial, boolean allowEmpty) {
        Object answer = JOptionPane.showInputDialog(parent, title, title, JOptionPane.PLAIN_MESSAGE, null, null, initial);
        if(answer == null) {
            return null;
        }
        String text = answer.toString().trim();
        if(text.isEmpty() && !allowEmpty) {
            JOptionPane.showMessageDialog(parent, Babel.getInstance().getLanguageBundle().getString("UIInputDialog.nameRequired"),
                    title, JOptionPane.INFORMATION_MESSAGE);
            return showInputDialog(parent, title, initial, false);
        }
        return text;
    }
}
