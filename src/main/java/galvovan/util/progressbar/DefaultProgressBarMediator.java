package galvovan.util.progressbar;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

/**
 * Thread-safe state of a progress dialog; a {@link ProgressBarDialog} follows it on the EDT.
 */
public class DefaultProgressBarMediator {

    /**
     * ProgressBarDialog treats any property it does not match as SHOWING, so a new property needs
     * its own case there.
     */
    static final String TITLE = "title";
    static final String TEXT = "text";
    static final String INDETERMINATE = "indeterminate";
    static final String CANCEL_VISIBLE = "cancelVisible";
    static final String OK_VISIBLE = "okVisible";
    static final String SHOWING = "showing";

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    /**
     * Volatile because Cancel sets it on the EDT while the task polls it from its own thread.
     */
    private volatile boolean cancelled;

    public void setCancelButtonVisible(boolean visible) {
        fire(CANCEL_VISIBLE, visible);
    }

    public void setOkButtonVisible(boolean visible) {
        fire(OK_VISIBLE, visible);
    }

    public void setDialogTitle(String title) {
        fire(TITLE, title);
    }

    public void setProgressText(String text) {
        fire(TEXT, text);
    }

    public void setIndeterminate(boolean indeterminate) {
        fire(INDETERMINATE, indeterminate);
    }

    public void showDialog() {
        // Reset on show so that a Cancel from an earlier run does not stop the next task.
        cancelled = false;
        fire(SHOWING, true);
    }

    /** Hides the dialog; {@code cancelled} tells whether the task was cancelled. */
    public void hideDialog(boolean cancelled) {
        this.cancelled = cancelled;
        fire(SHOWING, false);
    }

    /** Whether the user pressed Cancel since the dialog was last shown; a running task stops when it is. */
    public boolean isCancelled() {
        return cancelled;
    }

    void addListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    private void fire(String property, Object value) {
        // Old value null so that every call reaches the dialog.
        Runnable r = () -> support.firePropertyChange(property, null, value);
        // On the EDT the change is applied at once; from other threads it is queued, and queued
        // calls reach the dialog in call order.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
