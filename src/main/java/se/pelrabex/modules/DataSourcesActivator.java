/*
 * On start, registers an H2-based DataSourceFactory as an OSGi service with no properties; stop is
 * empty because the framework unregisters a bundle's services when the bundle stops.
 */
package se.pelrabex.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.store.h2.H2DataSourceFactory;

/**
 * Module mt-data-sources.
 */
public class DataSourcesActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(DataSourceFactory.class, new H2DataSourceFactory(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
