/*
 * Starts as a bundle activator that publishes its own instance as a service under its class name.
 */
package se.pelrabex.extender.services;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * System-bundle activator; registers itself as the config-store service.
 */
public class ConfigStoreImpl implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        // Null properties: the registration carries no service properties.
        context.registerService(ConfigStoreImpl.class, this, null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
