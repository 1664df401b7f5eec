/*
 * Shows a server's name and address above username and password fields. On a login request it
 * copies the entered credentials into the shared Server object, locks the inputs and hands that
 * server to the callback the owner supplied. The owner reports the outcome through setLoginResult,
 * which unlocks the inputs and shows a localized message, so the fields stay disabled until that
 * call arrives.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;
import galvovan.repository.manager.ServerRepositorySourceModel.LoginResult;

import java.awt.Color;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Login card of a server tab.
 */
class LoginPanel extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final Server server;
    /**
     * Receives the same Server instance whose username and password login() has just set.
     */
    private final Consumer<Server> onLogin;
    private final JTextField tfUsername = new JTextField(20);
    private final JPasswordField pfPassword = new JPasswordField(20);
    private final JButton btnLogin;
    /**
     * A single space rather than empty text keeps one line of height in the label, so the layout
     * does not shift when a message appears.
     */
    private final JLabel lblMessage = new JLabel(" ");

    public LoginPanel(Server server, Consumer<Server> onLogin) {
        this.server = server;
        this.onLogin = onLogin;
        // Two columns, with labels right-aligned and fields fixed at 200 pixels; wrap 2 starts a
        // new row after every second component.
        setLayout(new MigLayout("insets 40, wrap 2, align center center", "[right][200!]"));
        setBackground(Color.WHITE);

        JLabel lblServer = new JLabel(server.getName());
        lblServer.setFont(lblServer.getFont().deriveFont(20f));
        lblServer.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        add(lblServer, "span 2, align left");
        add(new JLabel(server.getHostname() + ":" + server.getHttpPort()), "span 2, align left, gapbottom 15");

        // Missing stored credentials show as empty fields instead of the text null.
        tfUsername.setText(server.getUsername() == null ? "" : server.getUsername());
        pfPassword.setText(server.getPassword() == null ? "" : server.getPassword());
        add(new JLabel(langBundle.getString("LoginPanel.username")));
        add(tfUsername, "growx");
        add(new JLabel(langBundle.getString("LoginPanel.password")));
        add(pfPassword, "growx");

        btnLogin = new JButton(langBundle.getString("LoginPanel.login"));
        btnLogin.addActionListener(e -> login());
        // Pressing Enter in the password field starts the same login as the button.
        pfPassword.addActionListener(e -> login());
        add(btnLogin, "skip, align right");
        lblMessage.setForeground(Color.RED);
        add(lblMessage, "span 2, align left, gaptop 10");
    }

    /**
     * Must follow each login() call, because only this re-enables the inputs. Success leaves no
     * message and refills the password from the server, and a version mismatch or an undeployed
     * server gets a formatted message. Any other result looks up a key named after its enum
     * constant, so a constant X reads LoginPanel.X from the bundle.
     */
    void setLoginResult(LoginResult result) {
        setInputEnabled(true);
        String key;
        switch (result.getMessage()) {
            case LOGGED_ON:
            case ALREADY_LOGGED_ON:
                lblMessage.setText(" ");
                pfPassword.setText(server.getPassword());
                return;
            case INCORRECT_VERSION:
                lblMessage.setText(String.format(langBundle.getString("LoginPanel.INCORRECT_VERSION"),
                        result.getClientVersion(), result.getServerVersion()));
                return;
            case SERVER_NOT_DEPLOYED:
                lblMessage.setText(String.format(langBundle.getString("LoginPanel.SERVER_NOT_DEPLOYED"),
                        result.getPortVerifierErrorMessage()));
                return;
            default:
                key = "LoginPanel." + result.getMessage().name();
        }
        lblMessage.setText(langBundle.getString(key));
    }

    private void login() {
        // The username is trimmed; the password is taken exactly as typed.
        server.setUsername(tfUsername.getText().trim());
        server.setPassword(new String(pfPassword.getPassword()));
        lblMessage.setText(" ");
        // Locks the form so a second click cannot start another login while this one is pending.
        setInputEnabled(false);
        onLogin.accept(server);
    }

    private void setInputEnabled(boolean enabled) {
        tfUsername.setEnabled(enabled);
        pfPassword.setEnabled(enabled);
        btnLogin.setEnabled(enabled);
    }
}
