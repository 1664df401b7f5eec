package se.pelrabex.mt.shell;

import galvovan.Application;
import galvovan.gui.MainFrame;
import galvovan.language.Babel;
import galvovan.publish.wizard.PublishWizard;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.shell.binder.BinderImpl;

/**
 * Shell-wide actions of the modelling window, handed to the main frame and its navigation bar: close the model on the
 * selected page, close the repository (back to the Repository Manager), show or hide the sidebars.
 */
public class ShellActions {

    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    private final Action closeModel = action("ShellActions.closeModel", "ctrl W",
            frame -> ((BinderImpl) frame.getBinder()).closeSelectedPage());
    private final Action closeRepository = action("ShellActions.closeRepository", "ctrl shift W",
            frame -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    private final Action publish = action("ShellActions.publish", "ctrl P", frame -> {
        PublishWizard wizard = new PublishWizard(frame, ExtensionFramework.getService(Shell.class), true);
        wizard.setLocationRelativeTo(frame);
        wizard.setVisible(true);
    });
    private final Action sidebars = action("ShellActions.sidebars", "F9",
            frame -> frame.setNavigationBarVisible(!frame.isNavigationBarVisible()));

    private static Action action(String key, String stroke, Consumer<MainFrame> body) {
        Action action = new AbstractAction(BUNDLE.getString(key)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (Application.getMainFrame() instanceof MainFrame) {
                    body.accept((MainFrame) Application.getMainFrame());
                }
            }
        };
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(stroke));
        return action;
    }

    /** The menu bar of the modelling window. */
    public JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu file = bar.add(new JMenu(BUNDLE.getString("ShellActions.file")));
        file.add(publish);
        file.add(closeModel);
        file.add(closeRepository);
        JMenu view = bar.add(new JMenu(BUNDLE.getString("ShellActions.view")));
        view.add(new JCheckBoxMenuItem(sidebars));
        return bar;
    }

    /** Keeps the check mark of the sidebars item with the navigation bar's visibility. */
    public void setSidebarsShown(boolean shown) {
        sidebars.putValue(Action.SELECTED_KEY, shown);
    }
}
