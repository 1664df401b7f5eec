package se.pelrabex.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.mt.core.router.PlainEdgeRouter;

/** Module router: straight and orthogonal edge routers. */
public class RouterActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(EdgeRouter.class, new PlainEdgeRouter(false), null);
        // Two PlainEdgeRouter instances, differing only in the boolean constructor flag, are both
        // registered under EdgeRouter.
        context.registerService(EdgeRouter.class, new PlainEdgeRouter(true), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
