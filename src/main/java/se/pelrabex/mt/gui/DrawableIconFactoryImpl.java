package se.pelrabex.mt.gui;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * System-bundle activator registering itself (under this class's name) as the
 * icon-factory service.
 */
public class DrawableIconFactoryImpl implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(DrawableIconFactoryImpl.class.getName(), this, null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
