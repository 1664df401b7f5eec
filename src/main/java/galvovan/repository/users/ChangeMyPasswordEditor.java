/*
 * Asks for a new password twice and, when both entries match and are not empty, sends it through
 * the store's UserService on a SwingWorker background thread. The dialog closes only after the
 * server call succeeds. A failure shows the server's message and leaves the dialog open for
 * another try, as a mismatch does.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.server.UserService;

/**
 * Lets the logged-in server user change their own password.
 */
public class ChangeMyPasswordEditor extends JDialog {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    private final JPasswordField pfNew = new JPasswordField(20);
    private final JPasswordField pfRepeat = new JPasswordField(20);

    public ChangeMyPasswordEditor(JFrame parent, boolean modal, MTStore store) {
        super(parent, modal);
        this.store = store;
        setTitle(langBundle.getString("ChangeMyPasswordEditor.title"));
        setLayout(new MigLayout("insets 15, wrap 2", "[right][grow,fill]"));
        add(new JLabel(langBundle.getString("ChangeMyPasswordEditor.newPassword")));
        add(pfNew);
        add(new JLabel(langBundle.getString("ChangeMyPasswordEditor.repeatPassword")));
        add(pfRepeat);
        JButton btnOk = new JButton(langBundle.getString("Ok"));
        btnOk.addActionListener(e -> save());
        JButton btnCancel = new JButton(langBundle.getString("Cancel"));
        // Cancel closes the dialog without any server call.
        btnCancel.addActionListener(e -> dispose());
        add(btnOk, "span 2, split 2, tag ok, growx 0, gaptop 10");
        add(btnCancel, "tag cancel, growx 0");
        getRootPane().setDefaultButton(btnOk);
        pack();
    }

    private void save() {
        char[] password = pfNew.getPassword();
        // Compares the char arrays directly; an empty first entry is rejected even when the repeat
        // is empty too.
        if (password.length == 0 || !Arrays.equals(password, pfRepeat.getPassword())) {
            JOptionPane.showMessageDialog(this, langBundle.getString("ChangeMyPasswordEditor.mismatch"),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // Runs off the event thread so the dialog stays responsive during the server call.
                store.service(UserService.class).changePassword(new String(password));
                return null;
            }

            @Override
            protected void done() {
                // get rethrows a background failure wrapped in an ExecutionException, which is why
                // the message is read from its cause.
                try {
                    get();
                    dispose();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(ChangeMyPasswordEditor.this, ex.getCause().getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
}
