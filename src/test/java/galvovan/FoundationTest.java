/*
 * Unit checks on groundwork the application rests on. Every literal key passed to getString in the
 * main sources must exist in the language bundle. Logging must give no log file when its folder
 * cannot be made. A WorkChain send that throws must pass its exception to the next send that takes
 * an error. ApplicationProperties values must reach the properties file and read back, with
 * defaults for absent keys. Two tests point system properties at temporary folders before calling
 * the code under test.
 */
package galvovan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import galvovan.language.Babel;
import galvovan.logg.LoggZookeeper;
import se.pelrabex.mt.tools.concurrent.WorkChain;

class FoundationTest {

    @Test
    void languageBundleHoldsEveryKeyTheCodeReads() throws Exception {
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        // The match is case-insensitive and needs a receiver spelled bundle, lang or bundle()
        // before getString with a string literal, so getLanguageBundle().getString("x") also
        // matches; group 1 is the key. Keys built at run time or read through other receivers are
        // not checked.
        Pattern getString = Pattern.compile("(?i)(?:bundle|lang|bundle\\(\\))\\.getString\\(\"([^\"]+)\"\\)");
        Set<String> missing = new HashSet<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            // A Stream is not Iterable, so its iterator method reference adapts the filtered
            // stream for the for-each loop, and Files.readString can throw IOException straight
            // out of the test instead of inside a lambda.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = getString.matcher(Files.readString(file));
                while (m.find()) {
                    if (!bundle.containsKey(m.group(1))) {
                        // The file name is kept with the key so the failure message shows where
                        // each missing key is read; a key missing in two files appears twice.
                        missing.add(m.group(1) + " (" + file.getFileName() + ")");
                    }
                }
            }
        }
        assertTrue(missing.isEmpty(), "missing keys: " + missing);
    }

    @Test
    void noLogFileWhenItsFolderCannotBeMade() throws Exception {
        // The local data folder is set two levels below a fresh temporary folder, and neither
        // level exists; after init the log file must be null.
        System.setProperty("2c8.appdata.local", new File(Files.createTempDirectory("log").toFile(), "absent/local").getPath());
        LoggZookeeper.init();
        assertNull(LoggZookeeper.getLogFile());
    }

    @Test
    void aFailingSendHandsItsErrorOnToTheNextErrorSend() throws Exception {
        CompletableFuture<Optional<Throwable>> handled = new CompletableFuture<>();
        // make supplies "made", the first send throws, and the second send, taking value and
        // error, receives that exception as an Optional and completes the future.
        WorkChain.start().make(() -> "made").send(value -> {
            throw new IllegalStateException("send failed");
        }).send((value, error) -> handled.complete(error)).done();
        // The wait is capped at 20 seconds, so a chain that never reaches the error send fails the
        // test instead of hanging it.
        assertEquals("send failed", handled.get(20, TimeUnit.SECONDS).get().getMessage());
    }

    @Test
    void propertiesPersist() throws Exception {
        File settings = Files.createTempDirectory("settings").toFile();
        // The settings folder is redirected to a fresh temporary folder so storeProperties writes
        // application.properties there.
        System.setProperty("2c8.appdata.settings", settings.getPath());
        ApplicationProperties.setInt("treeWidth", 240);
        ApplicationProperties.setBoolean("flat", true);
        ApplicationProperties.storeProperties();
        Properties stored = new Properties();
        try (InputStream in = new FileInputStream(new File(settings, "application.properties"))) {
            stored.load(in);
        }
        // The int is stored as its decimal text, 240 as "240".
        assertEquals("240", stored.getProperty("treeWidth"));
        assertEquals(240, ApplicationProperties.getInt("treeWidth", 0));
        assertTrue(ApplicationProperties.getBoolean("flat", false));
        // A key that was never set returns the default passed in, here 7.
        assertEquals(7, ApplicationProperties.getInt("absent", 7));
    }
}
