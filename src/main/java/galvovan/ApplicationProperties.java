/*
 * Keeps the user's settings in one lazily loaded Properties object shared by all callers. It is
 * read from application.properties in the folder named by the 2c8.appdata.settings system
 * property. Setters change only memory; storeProperties writes the whole set back, so changes are
 * lost unless it is called.
 */
package galvovan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The user's persistent application properties, kept in
 * {@code <2c8.appdata.settings>/application.properties}.
 */
public final class ApplicationProperties {

    private static final Logger LOGGER = Logger.getLogger(ApplicationProperties.class.getName());
    /**
     * Null until first access through properties(), which loads it.
     */
    private static Properties properties;

    private ApplicationProperties() {
    }

    private static File file() {
        // The folder property must be set before first use, as Application does at start-up; with
        // it unset, the file name resolves against the working directory.
        return new File(System.getProperty("2c8.appdata.settings"), "application.properties");
    }

    private static synchronized Properties properties() {
        if (properties == null) {
            properties = new Properties();
            File f = file();
            // A missing or unreadable file leaves an empty set, so every getter returns its
            // default.
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    properties.load(in);
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, "Could not read " + f, ex);
                }
            }
        }
        return properties;
    }

    public static String getProperty(String key) {
        return properties().getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return properties().getProperty(key, defaultValue);
    }

    public static void setProperty(String key, String value) {
        properties().setProperty(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String v = getProperty(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public static void setBoolean(String key, boolean value) {
        setProperty(key, Boolean.toString(value));
    }

    public static int getInt(String key, int defaultValue) {
        try {
            String v = getProperty(key);
            // Non-numeric values fall back to the default: "12 " gives 12, while "12px" gives
            // defaultValue.
            return v == null ? defaultValue : Integer.parseInt(v.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static void setInt(String key, int value) {
        setProperty(key, Integer.toString(value));
    }

    public static synchronized void storeProperties() {
        File f = file();
        // The settings folder is created when needed. A write failure is logged, and the values
        // stay in memory.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            properties().store(out, "2c8 Modeling Tool");
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Could not write " + f, ex);
        }
    }
}
