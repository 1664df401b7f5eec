/*
 * Lays out a label, a wrapping text area of 6 rows by 40 columns, and localized confirm and cancel
 * buttons, then records which button closed the dialog. result stays CANCEL_OPTION unless the
 * confirm button is pressed, so closing the window and pressing cancel both count as cancel.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.Dialog;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

/**
 * Asks for the message sent with a rejected draft.
 */
public class RejectDialog extends JDialog {

    private final JTextArea taMessage = new JTextArea(6, 40);
    private int result = JOptionPane.CANCEL_OPTION;

    public RejectDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        setTitle(langBundle.getString("ViewDraftPopup.reject"));
        // A single column fills the width, and only the text-area row grows vertically.
        setLayout(new MigLayout("insets 15, wrap 1", "[grow,fill]", "[][grow,fill][]"));
        add(new JLabel(langBundle.getString("RejectDialog.message")));
        taMessage.setLineWrap(true);
        taMessage.setWrapStyleWord(true);
        add(new JScrollPane(taMessage));
        JButton btnOk = new JButton(langBundle.getString("ViewDraftPopup.reject"));
        btnOk.addActionListener(e -> {
            result = JOptionPane.OK_OPTION;
            dispose();
        });
        JButton btnCancel = new JButton(langBundle.getString("Cancel"));
        btnCancel.addActionListener(e -> dispose());
        add(btnOk, "split 2, tag ok, growx 0");
        add(btnCancel, "tag cancel, growx 0");
        pack();
    }

    public int getResult() {
        return result;
    }

    public String getMessage() {
        // Surrounding whitespace is trimmed, so a message of only spaces comes back empty.
        return taMessage.getText().trim();
    }
}
