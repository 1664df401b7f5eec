package se.pelrabex.extender.fop;

import java.io.File;

import org.apache.fop.apps.FopFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * System-bundle activator for the XSL-FO to PDF service: registers an Apache FOP factory (used by the report).
 */
public class FOPBundleActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(FopFactory.class, FopFactory.newInstance(new File(".").toURI()), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
