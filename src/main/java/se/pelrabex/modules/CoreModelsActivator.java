package se.pelrabex.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.core.models.CoreModels;

/** Module core-models: the plain model, symbol and edge types. */
public class CoreModelsActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(ModelExtension.class, new CoreModels(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
