/*
 * Wizard page that follows one publication as its PublishProgressListener. start resets the page
 * before the work begins. After that, setMessage, setProgress, aborted and exception may be called
 * from the publish worker, and each passes its update to the EDT through onEDT. The disposed flag,
 * set by dispose and cleared by start, turns updates that run after closing into no-ops.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProgressListener;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * Wizard page following a publication: progress bar, message log and errors.
 */
public class ProgressPanel extends JPanel implements PublishProgressListener {

    private static final Logger LOG = Logger.getLogger(ProgressPanel.class.getName());
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    private final PublishWizard wizard;
    private final JLabel heading = new JLabel(" ");
    private final JProgressBar bar = new JProgressBar();
    private final JTextArea log = new JTextArea();
    private UploadProfile uploadProfile;
    private PublishProfile publishProfile;
    /**
     * Written by dispose and start and read in the queued runnables; volatile makes each write
     * visible to the thread that reads it.
     */
    private volatile boolean disposed;

    public ProgressPanel(PublishWizard wizard) {
        this.wizard = wizard;
        setLayout(new MigLayout("wrap 1, fill", "[grow,fill]", "[][][grow,fill]"));
        log.setEditable(false);
        add(heading);
        add(bar);
        add(new JScrollPane(log));
    }

    void init() {
        wizard.setTitle(BUNDLE.getString("Publish_models"));
    }

    void setUploadProfile(UploadProfile uploadProfile) {
        this.uploadProfile = uploadProfile;
    }

    void setPublishProfile(PublishProfile publishProfile) {
        this.publishProfile = publishProfile;
    }

    void start() {
        // Cleared first so this run's updates are applied; both profiles must be set before this
        // call, because the heading reads their titles.
        disposed = false;
        log.setText("");
        heading.setText(publishProfile.getTitle() + " \u2192 " + uploadProfile.getTitle());
        bar.setValue(0);
        // Stays indeterminate until the first setProgress supplies real numbers.
        bar.setIndeterminate(true);
    }

    /** The user declined the upload warning; called from the publish worker. */
    void aborted() {
        onEDT(() -> {
            bar.setIndeterminate(false);
            heading.setText(BUNDLE.getString("ProgressPanel.aborted"));
        });
    }

    void exception(Throwable ex) {
        // Unwraps the ExecutionException that a worker's get() throws, so the log shows the real
        // failure.
        Throwable cause = ex instanceof ExecutionException && ex.getCause() != null ? ex.getCause() : ex;
        LOG.log(Level.SEVERE, "Publication failed", cause);
        StringWriter trace = new StringWriter();
        // The stack trace is rendered on the calling thread; only the finished text goes to the
        // EDT.
        cause.printStackTrace(new PrintWriter(trace));
        onEDT(() -> {
            bar.setIndeterminate(false);
            heading.setText(BUNDLE.getString("Error"));
            log.append(trace.toString());
        });
    }

    /** Stops following the publication (the wizard is closing). */
    void dispose() {
        disposed = true;
    }

    @Override
    public void setMessage(String message) {
        onEDT(() -> log.append(message + "\n"));
    }

    @Override
    public void setProgress(int done, int total) {
        onEDT(() -> {
            // With done 2 and total 4 the bar shows half; the heading changes to Done only when
            // done reaches a positive total.
            bar.setIndeterminate(false);
            bar.setMaximum(total);
            bar.setValue(done);
            if (total > 0 && done >= total) {
                heading.setText(BUNDLE.getString("Done"));
            }
        });
    }

    /**
     * invokeLater never blocks the worker; disposed is checked when the runnable runs, not when it
     * is queued, so updates queued before dispose are also dropped.
     */
    private void onEDT(Runnable r) {
        SwingUtilities.invokeLater(() -> {
            if (!disposed) {
                r.run();
            }
        });
    }
}
