package se.pelrabex.modules;

import galvovan.cli.ScriptActions;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.store.impl.Store;

/**
 * Module mt-store: the store, and the script actions that run against it.
 */
public class StoreActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(MTStore.class, new Store(), null);
        // the command line's -s: scripts run against the store
        context.registerService(Actions.class, new ScriptActions(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
