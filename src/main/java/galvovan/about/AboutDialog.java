/*
 * Builds a fixed-size dialog showing the product name with the short version, the full version,
 * and the Java runtime version and vendor. When an Activation service is registered, it also shows
 * the licence holder and, for a demo licence, a demo notice. Its labels come from the language
 * bundle.
 */
package galvovan.about;

import galvovan.Application;
import galvovan.language.Babel;
import java.awt.Font;
import java.awt.Frame;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import net.miginfocom.swing.MigLayout;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;

/**
 * About box: product, version, Java runtime and licence holder.
 */
public class AboutDialog extends JDialog {

    public AboutDialog(Frame owner, boolean modal) {
        super(owner, modal);
        ResourceBundle lang = Babel.getInstance().getLanguageBundle();
        setTitle(lang.getString("galvovan.repository.viewer.menu.about"));
        // The short version, for example 7.2, is shown in bold above the full version, for example
        // 7.2.0.
        JLabel product = new JLabel("2c8 Modeling Tool " + Application.getVersionName());
        product.setFont(product.getFont().deriveFont(Font.BOLD, 16f));
        getContentPane().setLayout(new MigLayout("insets 20", "[grow]", ""));
        getContentPane().add(product, "wrap");
        getContentPane().add(new JLabel("Version " + Application.getVersion()), "wrap");
        getContentPane().add(new JLabel("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"), "wrap");
        // With no Activation service, all licence lines are left out.
        Activation activation = ExtensionFramework.getService(Activation.class);
        if (activation != null) {
            try {
                // First and last name are joined and trimmed, so an empty part leaves no stray
                // space in the text.
                String holder = activation.getFirstName() + " " + activation.getLastName();
                getContentPane().add(new JLabel(String.format(lang.getString("AboutDialog.licensedTo"), holder.trim())), "wrap");
            } catch (Exception ex) {
                Logger.getLogger(AboutDialog.class.getName()).log(Level.WARNING, null, ex);
            }
            if (activation.isDemoLicense()) {
                getContentPane().add(new JLabel(lang.getString("RepositorySourceView.demo_license.title")), "wrap");
            }
        }
        JButton close = new JButton(lang.getString("Close"));
        close.addActionListener(e -> dispose());
        getContentPane().add(close, "gaptop 16, right");
        getRootPane().setDefaultButton(close);
        // pack runs before setResizable(false), so the fixed size fits the content.
        pack();
        setResizable(false);
    }
}
