package se.pelrabex.extender.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * System-bundle activator and config-store service: persistent settings per module, kept in
 * {@code <2c8.appdata.roaming>/config/<module>.properties}.
 */
public class ConfigStoreImpl implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(ConfigStoreImpl.class, this, null);
    }

    @Override
    public void stop(BundleContext context) {
    }

    private static File file(String module) {
        return new File(new File(System.getProperty("2c8.appdata.roaming"), "config"), module + ".properties");
    }

    public synchronized Properties getConfig(String module) throws IOException {
        Properties p = new Properties();
        File f = file(module);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    public synchronized void storeConfig(String module, Properties config) throws IOException {
        File f = file(module);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            config.store(out, module);
        }
    }
}
