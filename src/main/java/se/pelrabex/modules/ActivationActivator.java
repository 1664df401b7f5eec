/*
 * OSGi activator whose start registers a single Activation service, backed by the nested demo
 * implementation; stop is empty, and the framework unregisters the bundle's services when the
 * bundle stops.
 */
package se.pelrabex.modules;

import java.util.logging.Level;
import java.util.logging.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import se.pelrabex.extensions.activation.Activation;

/**
 * Module "activation": registers the licence service. This build only has the demo licence:
 * every key entered is refused and nothing turns it into a full licence.
 */
public class ActivationActivator implements BundleActivator {

    /**
     * Package-visible limit of three repositories, returned by getRepositoryLimits.
     */
    static final int DEMO_REPOSITORY_LIMIT = 3;

    @Override
    public void start(BundleContext context) {
        // Null properties register the service without extra service properties.
        context.registerService(Activation.class, new DemoActivation(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }

    private static final class DemoActivation implements Activation {

        @Override
        public boolean isDemoLicense() {
            return true;
        }

        @Override
        public String getFirstName() {
            return "Demo";
        }

        @Override
        public String getLastName() {
            return "User";
        }

        @Override
        public int getRepositoryLimits() {
            return DEMO_REPOSITORY_LIMIT;
        }

        @Override
        public boolean activate(String licenseKey) {
            // Logs at INFO and returns false for any key, null included, without inspecting it.
            Logger.getLogger(ActivationActivator.class.getName()).log(Level.INFO, "Licence key refused: only the demo licence is available");
            return false;
        }
    }
}
