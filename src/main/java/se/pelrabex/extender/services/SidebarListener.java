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
                install(sidebar);
                return sidebar;
            }

            @Override
            public void removedService(ServiceReference<Sidebar> reference, Sidebar sidebar) {
                uninstall(sidebar);
                super.removedService(reference, sidebar);
            }
        };
        tracker.open();
    }

    /** Puts the sidebar into the modelling window, if that is open. */
    static void install(Sidebar sidebar) {
        SwingUtilities.invokeLater(() -> {
            if (Application.getMainFrame() instanceof MainFrame frame) {
                frame.installSidebar(sidebar);
            }
        });
    }

    /** Takes the sidebar out of the modelling window, if that is open, and disposes it. */
    static void uninstall(Sidebar sidebar) {
        SwingUtilities.invokeLater(() -> {
            if (Application.getMainFrame() instanceof MainFrame frame) {
                frame.uninstallSidebar(sidebar.getID());
            }
            sidebar.dispose();
        });
    }

    @Override
    public void stop(BundleContext context) {
        tracker.close();
    }
}
