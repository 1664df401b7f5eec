/*
 * On start, registers the ModelTreeSidebar under the Sidebar interface; the framework removes it
 * when the bundle stops, so stop is empty.
 */
package se.pelrabex.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.tree.sidebar.ModelTreeSidebar;

/** Module model-tree: the "Models" sidebar. */
public class ModelTreeActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(Sidebar.class, new ModelTreeSidebar(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
