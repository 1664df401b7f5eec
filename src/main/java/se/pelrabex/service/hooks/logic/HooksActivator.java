/*
 * Registers one DocumentSourceCacheControl as the bundle's DocumentCacheControl service on start.
 * Stop does nothing, and the framework unregisters a stopping bundle's services itself.
 */
package se.pelrabex.service.hooks.logic;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import se.pelrabex.extensions.documents.DocumentCacheControl;

/**
 * Activator of the service-hooks bundle: offers the document cache control.
 */
public class HooksActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(DocumentCacheControl.class, new DocumentSourceCacheControl(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
