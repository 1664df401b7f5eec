package se.pelrabex.mt.ui.dialog;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Confirmation dialog before removing something. */
public class RemoveDialog {

    private RemoveDialog() {
    }

    /**
     * Asks the question; returns 1 when the user confirms, 0 otherwise. {@code warning} shows it as a warning
     * (something that cannot be undone) instead of a question.
     */
    public static int showDialog(Component parent, String title, String message, boolean warning) {
        int answer = JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
                warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.QUESTION_MESSAGE);
        return answer == JOptionPane.YES_OPTION ? 1 : 0;
    }
}
