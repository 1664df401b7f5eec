/*
 * Copies a default profile bundled on the class path into a profiles folder on disk and returns
 * that file. The folder comes from the 2c8.appdata.local system property, or from
 * .2conciliate/local under user.home when that property is unset. Each successful call overwrites
 * the copy, and when copying fails a copy left by an earlier call is still returned if one exists.
 */
package se.pelrabex.profiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Locates the default profile files shipped with the installation; they are copied from the class path into
 * {@code <2c8.appdata.local>/profiles} so that callers get real files.
 */
public class DefaultProfiles {

    public enum ProfileType {
        COLOR_PROFILE("default.colorprofile"), WEB_PROFILE("default_web_profile.publishx");

        private final String fileName;

        ProfileType(String fileName) {
            this.fileName = fileName;
        }
    }

    public File getDefaultProfile(ProfileType type) {
        File dir = new File(System.getProperty("2c8.appdata.local", System.getProperty("user.home") + "/.2conciliate/local"), "profiles");
        File file = new File(dir, type.fileName);
        // The resource name has no leading slash, so Class.getResourceAsStream looks it up
        // relative to this class's package. A missing resource returns null before any folder is
        // created.
        try (InputStream is = DefaultProfiles.class.getResourceAsStream(type.fileName)) {
            if (is == null) {
                return null;
            }
            dir.mkdirs();
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        } catch (IOException ex) {
            Logger.getLogger(DefaultProfiles.class.getName()).log(Level.WARNING, null, ex);
            return file.exists() ? file : null;
        }
    }
}
