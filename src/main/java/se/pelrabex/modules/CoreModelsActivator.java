/*
 * Registers the core model types, plus one rules object under two further service interfaces.
 */
package se.pelrabex.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.core.models.CoreModels;
import se.pelrabex.mt.core.models.CoreRules;

/** Module core-models: the plain model, symbol and edge types, their rules and look. */
public class CoreModelsActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        CoreModels models = new CoreModels();
        // CoreRules is constructed from the CoreModels instance, so the models have to exist
        // first.
        CoreRules rules = new CoreRules(models);
        context.registerService(ModelExtension.class, models, null);
        context.registerService(ModelingRules.class, rules, null);
        // The same rules object is registered as both ModelingRules and ModelingLookAndFeel, so
        // consumers of either interface share one instance.
        context.registerService(ModelingLookAndFeel.class, rules, null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
