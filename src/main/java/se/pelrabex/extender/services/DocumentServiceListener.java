/*
 * Watches DocumentService registrations with a ServiceTracker and tries to give each service that
 * appears while the main frame is a MainFrame a DocumentExtensionSidebar built from that service's
 * hierarchy. A sidebar that gets built is recorded in a map keyed by its service and handed to
 * SidebarListener.install, which defers the work to the Swing thread. When the service goes away,
 * its entry is taken out and passed to SidebarListener.uninstall. The tracker is opened in start
 * and closed in stop.
 */
package se.pelrabex.extender.services;

import galvovan.Application;
import galvovan.gui.MainFrame;
import galvovan.sidebars.DocumentExtensionSidebar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import se.pelrabex.extensions.documentservice.DocumentService;

/**
 * System-bundle activator: gives each document service that appears while the modelling window is
 * open a document sidebar there, and removes it when the service goes away.
 */
public class DocumentServiceListener implements BundleActivator {

    /**
     * Holds only services whose sidebar was built, so removal skips a service added without a
     * MainFrame or one whose hierarchy failed.
     */
    private final Map<DocumentService, DocumentExtensionSidebar> sidebars = new ConcurrentHashMap<>();
    private ServiceTracker<DocumentService, DocumentService> tracker;

    @Override
    public void start(BundleContext context) {
        tracker = new ServiceTracker<DocumentService, DocumentService>(context, DocumentService.class, null) {
            @Override
            public DocumentService addingService(ServiceReference<DocumentService> reference) {
                DocumentService service = super.addingService(reference);
                if (Application.getMainFrame() instanceof MainFrame) {
                    try {
                        DocumentExtensionSidebar sidebar = new DocumentExtensionSidebar(service, service.createHierarchy());
                        sidebars.put(service, sidebar);
                        SidebarListener.install(sidebar);
                    } catch (Exception ex) {
                        Logger.getLogger(DocumentServiceListener.class.getName()).log(Level.WARNING, "Document service failed", ex);
                    }
                }
                return service;
            }

            @Override
            public void removedService(ServiceReference<DocumentService> reference, DocumentService service) {
                DocumentExtensionSidebar sidebar = sidebars.remove(service);
                if (sidebar != null) {
                    SidebarListener.uninstall(sidebar);
                }
                super.removedService(reference, service);
            }
        };
        tracker.open();
    }

    @Override
    public void stop(BundleContext context) {
        // Closing calls removedService for every tracked service, so each recorded sidebar is
        // passed to uninstall.
        tracker.close();
    }
}
