package galvovan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import se.pelrabex.extender.ExtensionFramework;

/**
 * Starts the extension framework once per test JVM from target/dist (the integration tests' working
 * directory), with the data folders in a fresh temporary folder.
 */
public final class TestFramework {

    public static final File HOME;

    static {
        try {
            // The static block runs once per JVM, so every test class shares HOME and its data
            // folders.
            HOME = Files.createTempDirectory("mt-test").toFile();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        // These properties are set before the framework starts, so no test touches the user's own
        // data folders.
        System.setProperty("2c8.appdata.local", new File(HOME, "local").getPath());
        System.setProperty("2c8.appdata.roaming", new File(HOME, "roaming").getPath());
        System.setProperty("2c8.appdata.settings", new File(HOME, "settings").getPath());
        // A headless value given on the command line is kept. Otherwise headless is off, because
        // the GUI tests open real windows.
        System.setProperty("java.awt.headless", System.getProperty("java.awt.headless", "false"));
    }

    private TestFramework() {
    }

    /**
     * The lock and the isStarted check together start the application at most once, whichever test
     * calls first.
     */
    public static synchronized void start() {
        if (!ExtensionFramework.isStarted()) {
            Application.run(false, () -> { });
            // the release notes are a modal dialog over the Repository Manager: taken as seen
            ApplicationProperties.setProperty("releaseNotesVersion", Application.getVersionName());
        }
    }
}
