/*
 * Gives the modelling UI its shell services: a busy counter that drives the wait cursor of the
 * main frame, a lookup of that frame, and the opening and closing of models as pages of the Binder
 * service. open loads a model on a SwingWorker thread. Back on the Swing thread, it either shows
 * the model's existing page or builds a DefaultModelingModel wired with the registered rules,
 * look-and-feels, drawable factories and listeners. setBusy calls are counted, so nested
 * operations keep the wait cursor until the last one ends.
 */
package se.pelrabex.mt.osgi;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import galvovan.util.ExceptionHandler;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapManager;

/**
 * The application shell behind the modelling UI: busy indicator, main frame,
 * opening and closing models (as pages of the binder service), snap manager.
 */
public class ShellImpl implements se.pelrabex.extensions.ui.Shell {

    private static final Logger LOG = Logger.getLogger(ShellImpl.class.getName());

    private final SnapManager snapManager = new SnapManager();
    /**
     * The number of busy operations not yet ended; it never drops below zero.
     */
    private final AtomicInteger busy = new AtomicInteger();

    public SnapManager getSnapManager() {
        return snapManager;
    }

    @Override
    public void setBusy(boolean busy) {
        // The count is taken now and the cursor is set later on the Swing thread. For example, two
        // setBusy(true) calls followed by one setBusy(false) leave 1, so the wait cursor stays.
        int count = busy ? this.busy.incrementAndGet() : this.busy.updateAndGet(n -> Math.max(0, n - 1));
        SwingUtilities.invokeLater(() -> {
            JFrame frame = getShellFrame();
            if (frame != null) {
                frame.setCursor(Cursor.getPredefinedCursor(count > 0 ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });
    }

    /** The window showing the binder, else the first visible application frame. */
    @Override
    public JFrame getShellFrame() {
        Binder binder = ExtensionFramework.getService(Binder.class);
        // Only a BinderImpl is a component with a window; otherwise the search falls back to any
        // visible JFrame.
        if (binder instanceof BinderImpl) {
            Window w = SwingUtilities.getWindowAncestor((BinderImpl) binder);
            if (w instanceof JFrame && w.isVisible()) {
                return (JFrame) w;
            }
        }
        for (Frame f : Frame.getFrames()) {
            if (f instanceof JFrame && f.isVisible()) {
                return (JFrame) f;
            }
        }
        return null;
    }

    /** Loads the model in the background and shows it in a page of the binder. */
    @Override
    public void open(MTModelHeader header) {
        Binder binder = ExtensionFramework.getService(Binder.class);
        // Opening needs a BinderImpl to show pages in; without one, nothing is loaded.
        if (!(binder instanceof BinderImpl)) {
            LOG.log(Level.WARNING, "No modelling binder to open {0} in", header.getTitle());
            return;
        }
        setBusy(true);
        new SwingWorker<MTCompleteModel, Void>() {
            @Override
            protected MTCompleteModel doInBackground() {
                // Runs off the Swing thread so that loading does not block the UI.
                return header.load();
            }

            @Override
            protected void done() {
                try {
                    MTCompleteModel model = get();
                    // A model that is already open in a page is shown again instead of getting a
                    // second page.
                    Page page = binder.findPageByContent(model);
                    if (page != null) {
                        ((BinderImpl) binder).showPage(page);
                        return;
                    }
                    DefaultModelingModel modelingModel = new DefaultModelingModel(ExtensionFramework.getStore(),
                            model, ExtensionFramework.getServices(ModelExtension.class), ShellImpl.this);
                    modelingModel.setModelingRules(ExtensionFramework.getServices(ModelingRules.class));
                    modelingModel.setModelingLookAndFeels(ExtensionFramework.getServices(ModelingLookAndFeel.class));
                    modelingModel.setDrawableFactories(ExtensionFramework.getServices(DrawableFactory.class));
                    modelingModel.setModelListeners(ExtensionFramework.getServices(ModelListener.class));
                    ((BinderImpl) binder).open(modelingModel);
                } catch (ExecutionException | InterruptedException ex) {
                    // A failed load is shown to the user, and the finally block still ends the
                    // busy state started before execute.
                    ExceptionHandler.show(ex);
                } finally {
                    setBusy(false);
                }
            }
        }.execute();
    }

    /** Closes the page showing the model, without asking. */
    public void close(MTModelHeader model) {
        Binder binder = ExtensionFramework.getService(Binder.class);
        // With no binder, or no page for the model, there is nothing to close.
        Page page = binder == null ? null : binder.findPageByContent(model);
        if (page != null) {
            binder.closePage(page, false, null);
        }
    }
}
