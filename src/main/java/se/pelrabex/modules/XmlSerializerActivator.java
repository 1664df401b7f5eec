/*
 * Bundle activator that offers the XML store's ImportService to other bundles as the
 * MTImportService when the bundle starts.
 */
package se.pelrabex.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.store.xml.ImportService;

/**
 * Module xml-serializer.
 */
public class XmlSerializerActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(MTImportService.class, new ImportService(), null);
    }

    /**
     * Nothing to undo here: OSGi unregisters a bundle's services when the bundle stops.
     */
    @Override
    public void stop(BundleContext context) {
    }
}
