package se.pelrabex.extender.services;

import galvovan.Application;
import galvovan.gui.MainFrame;
import javax.swing.SwingUtilities;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import se.pelrabex.extensions.ui.Sidebar;

/**
 * System-bundle activator: puts sidebars that modules register while the modelling window is open
 * into that window, and takes them out again when they go away.
 */
public class SidebarListener implements BundleActivator {

    private ServiceTracker<Sidebar, Sidebar> tracker;

    @Override
    public void start(BundleContext context) {
        tracker = new ServiceTracker<Sidebar, Sidebar>(context, Sidebar.class, null) {
            @Override
            public Sidebar addingService(ServiceReference<Sidebar> reference) {
                Sidebar sidebar = super.addingService(reference);
                SwingUtilities.invokeLater(() -> {
                    if (Application.getMainFrame() instanceof MainFrame) {
                        ((MainFrame) Application.getMainFrame()).installSidebar(sidebar);
                    }
                });
                return sidebar;
            }

            @Override
            public void removedService(ServiceReference<Sidebar> reference, Sidebar sidebar) {
                SwingUtilities.invokeLater(() -> {
                    if (Application.getMainFrame() instanceof MainFrame) {
                        ((MainFrame) Application.getMainFrame()).uninstallSidebar(sidebar.getID());
                    }
                    sidebar.dispose();
                });
                super.removedService(reference, sidebar);
            }
        };
        tracker.open();
    }

    @Override
    public void stop(BundleContext context) {
        tracker.close();
    }
}
