/*
 * Registers one Store instance as the MTStore service on start; stop is empty.
 */
package se.pelrabex.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.store.impl.Store;

/**
 * Module mt-store: the store.
 */
public class StoreActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(MTStore.class, new Store(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
