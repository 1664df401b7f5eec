/*
 * Shows whether the licence is a demo, with its repository limits, or a full licence, and takes a
 * licence key in a text field. Activate passes the trimmed key to the Activation service. Success
 * closes the dialog; a rejection shows an error and leaves the dialog open for another try.
 */
package galvovan.about;

import galvovan.language.Babel;
import java.awt.Frame;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import net.miginfocom.swing.MigLayout;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;

/**
 * Shows the licence state and lets the user enter a licence key, which the activation service
 * checks.
 */
public class LicenseInfoDialog extends JDialog {

    public LicenseInfoDialog(Frame owner, boolean modal) {
        super(owner, modal);
        ResourceBundle lang = Babel.getInstance().getLanguageBundle();
        setTitle(lang.getString("galvovan.repository.viewer.menu.licenseKey"));
        Activation activation = ExtensionFramework.getService(Activation.class);
        // The licence state is read once, when the dialog is built.
        JLabel state = new JLabel(activation.isDemoLicense()
                ? String.format(lang.getString("RepositorySourceView.demo_license.message"), activation.getRepositoryLimits())
                : lang.getString("LicenseInfoDialog.licensed"));
        JTextField key = new JTextField(32);
        JButton activate = new JButton(lang.getString("LicenseInfoDialog.activate"));
        activate.addActionListener(e -> {
            // Surrounding spaces are removed first, so a pasted key is checked without them.
            if (activation.activate(key.getText().trim())) {
                dispose();
            } else {
                JOptionPane.showMessageDialog(this, lang.getString("LicenseInfoDialog.invalidKey"),
                        lang.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        });
        JButton close = new JButton(lang.getString("Close"));
        close.addActionListener(e -> dispose());
        // There are two columns, labels and then a growing field; span lets the state label and
        // the buttons cross both.
        getContentPane().setLayout(new MigLayout("insets 16", "[][grow,fill]", ""));
        getContentPane().add(state, "span, wrap 12");
        getContentPane().add(new JLabel(lang.getString("LicenseInfoDialog.key")));
        getContentPane().add(key, "wrap 12");
        // split 2 puts Activate and Close together in one right-aligned cell.
        getContentPane().add(activate, "span, split 2, right");
        getContentPane().add(close);
        pack();
    }
}
