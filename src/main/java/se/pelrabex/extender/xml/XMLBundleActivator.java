package se.pelrabex.extender.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * System-bundle activator: offers the JDK's XML parser and transformer factories as services
 * (the OSGi XML parser service convention).
 */
public class XMLBundleActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(DocumentBuilderFactory.class, DocumentBuilderFactory.newInstance(), null);
        context.registerService(SAXParserFactory.class, SAXParserFactory.newInstance(), null);
        context.registerService(TransformerFactory.class, TransformerFactory.newInstance(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
