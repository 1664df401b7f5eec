/*
 * On start, registers one PlainDrawableFactory as the DrawableFactory service; stop has nothing to
 * undo because the framework unregisters the service with the bundle.
 */
package se.pelrabex.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.mt.core.drawables.PlainDrawableFactory;

/** Module core-drawables: the plain drawable factory. */
public class DrawablesActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(DrawableFactory.class, new PlainDrawableFactory(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
