/*
 * On start, registers the session ConnectionFactory as MTConnectionFactory and a
 * LocalMessageService as MessageService; both are unregistered by the framework when the bundle
 * stops.
 */
package se.pelrabex.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.store.session.ConnectionFactory;
import se.pelrabex.store.session.LocalMessageService;

/**
 * Module mt-repository-session.
 */
public class RepositorySessionActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(MTConnectionFactory.class, new ConnectionFactory(), null);
        context.registerService(MessageService.class, new LocalMessageService(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
