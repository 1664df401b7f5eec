package se.pelrabex.mt.shell.widgets;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * System-bundle activator that publishes the UI widget factory service
 * (registered under this class's name) for modules building Swing UIs.
 */
public class WidgetFactoryImpl implements BundleActivator {

    private ServiceRegistration<?> registration;

    @Override
    public void start(BundleContext context) {
        registration = context.registerService(WidgetFactoryImpl.class.getName(), this, null);
    }

    @Override
    public void stop(BundleContext context) {
        registration.unregister();
    }
}
