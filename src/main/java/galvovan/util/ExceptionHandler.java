/*
 * Logs the error at SEVERE level and then, unless the environment is headless, shows its message
 * in a modal error dialog over the main frame, on the event dispatch thread.
 */
package galvovan.util;

import galvovan.Application;
import galvovan.language.Babel;
import java.awt.GraphicsEnvironment;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Logs an unexpected error and shows it to the user.
 */
public class ExceptionHandler {

    private static final Logger LOGGER = Logger.getLogger(ExceptionHandler.class.getName());

    private ExceptionHandler() {
    }

    public static void show(Throwable t) {
        LOGGER.log(Level.SEVERE, null, t);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        // An ExecutionException only wraps the real failure, so its cause is the one shown.
        Throwable cause = t instanceof ExecutionException && t.getCause() != null ? t.getCause() : t;
        // Exceptions without a message show their class name instead.
        String message = cause.getLocalizedMessage() != null ? cause.getLocalizedMessage() : cause.getClass().getName();
        Runnable r = () -> JOptionPane.showMessageDialog(Application.getMainFrame(), message,
                Babel.getInstance().getLanguageBundle().getString("Error"), JOptionPane.ERROR_MESSAGE);
        // On the event thread the dialog is shown at once; from other threads it is queued.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
