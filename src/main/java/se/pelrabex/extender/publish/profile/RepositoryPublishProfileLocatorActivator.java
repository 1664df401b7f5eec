/*
 * On start, registers one repository-backed locator as a publish profile locator service with no
 * service properties; stop does nothing, as the framework unregisters a bundle's services when it
 * stops.
 */
package se.pelrabex.extender.publish.profile;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;

/**
 * System-bundle activator: offers the publish profiles stored in the current repository.
 */
public class RepositoryPublishProfileLocatorActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(PublishProfileLocatorService.class, new RepositoryPublishProfileLocatorServiceImpl(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
