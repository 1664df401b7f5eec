/*
 * A modal 1200×700 dialog showing a DraftView for one draft, which is either given directly or
 * loaded in the background by a dashboard reference's UUID. Loading opens the server's lite
 * repository, looks up the draft and builds a Draft in the current language. The dialog then shows
 * the draft, or disposes itself when none is found. Closing, from the window or after the view
 * reports the draft handled, goes through close.
 */
package se.pelrabex.mt.workflow;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * Dialog hosting a DraftView for a draft from the dashboard (whose reference's UUID is the draft's code) or entered by code.
 */
public class ImportDraftsPopup extends JDialog {

    private final DraftView.DraftHandledCallback callback;
    private DraftView view;

    public ImportDraftsPopup(JFrame parent, ModelReference reference, DraftView.DraftHandledCallback callback) {
        this(parent, callback);
        setTitle(reference.getTitle());
        // The wait cursor stays until done runs on the event thread.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<Draft, Void>() {
            @Override
            protected Draft doInBackground() throws Exception {
                MTStore store = ExtensionFramework.getStore();
                MTRepositoryConnection lite = ExtensionFramework.getService(MTConnectionFactory.class)
                        .connectToServerRepository(store.getServer().findLiteRepository());
                lite.open();
                try {
                    // finally closes the lite connection even when the lookup or the Draft
                    // constructor throws.
                    MTCompleteModel model = store.getServer().findDraft(reference.getUUID());
                    return model == null ? null : new Draft(model, store.getCurrentLanguage());
                } finally {
                    lite.close();
                }
            }

            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                try {
                    Draft draft = get();
                    if (draft != null) {
                        // The reference's UUID is passed as the draft's code, while the other
                        // public constructor passes null.
                        show(draft, reference.getUUID());
                    } else {
                        dispose();
                    }
                } catch (Exception ex) {
                    // A failed load is only logged; the dialog stays open without a view, and
                    // closing it then disposes it directly.
                    Logger.getLogger(ImportDraftsPopup.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    public ImportDraftsPopup(JFrame parent, Draft draft, DraftView.DraftHandledCallback callback) {
        this(parent, callback);
        show(draft, null);
    }

    private ImportDraftsPopup(JFrame parent, DraftView.DraftHandledCallback callback) {
        super(parent, true);
        this.callback = callback;
        setLayout(new BorderLayout());
        setSize(1200, 700);
        // Closing the window is routed to close, so the view can finish its own disposal first.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    private void show(Draft draft, String code) {
        setTitle(draft.getTitle());
        view = new DraftView(draft, code, (maintainer, reviewer, approver) -> {
            if (callback != null) {
                // The optional callback gets the chosen role holders before the dialog closes.
                callback.accept(maintainer, reviewer, approver);
            }
            close();
        }, busy -> setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR)));
        add(view, BorderLayout.CENTER);
        revalidate();
    }

    private void close() {
        if (view != null) {
            // The dialog is disposed only when the view calls back.
            view.dispose(this::dispose);
        } else {
            dispose();
        }
    }
}
