/*
 * Integration checks on the extension framework as TestFramework starts it. A start that fails
 * must leave nothing running and must be able to run again. A normal start must register the
 * expected services, exporters and modules and log a start line. The activation service must stay
 * on a demo licence. Methods run in OrderAnnotation order, so the failing-start test, the only one
 * with an order, runs first against a framework not yet started. The other tests call start, which
 * does nothing once the framework runs.
 */
package galvovan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.publish.DefaultPublishService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FrameworkIT {

    @Test
    @Order(1)
    void aFailedStartStopsWhatItStartedAndCanBeTriedAgain() {
        // With the test thread interrupted, start must fail with IllegalStateException and leave
        // the framework stopped; Thread.interrupted then clears the flag so the second start can
        // succeed.
        Thread.currentThread().interrupt();
        assertThrows(IllegalStateException.class, TestFramework::start);
        assertFalse(ExtensionFramework.isStarted());
        Thread.interrupted();
        TestFramework.start();
        assertTrue(ExtensionFramework.isStarted());
    }

    @Test
    void startsWithSystemActivatorsAndModuleServices() throws Exception {
        long start = System.nanoTime();
        TestFramework.start();
        // 25,000,000,000 ns is 25 seconds; the assertion message names a module or service
        // time-out as what this bound catches.
        assertTrue(System.nanoTime() - start < 25_000_000_000L, "no module or service time-out");
        assertTrue(ExtensionFramework.isStarted());
        for (Class<?> service : new Class<?>[]{Activation.class, DataSourceFactory.class, MTConnectionFactory.class,
            MTStore.class, MTImportService.class, DefaultPublishService.class, DocumentCacheControl.class}) {
            assertNotNull(ExtensionFramework.getService(service), service.getName());
        }
        // Exactly four image exporters and twenty installed modules are expected, so adding or
        // removing one means changing these counts.
        assertEquals(4, ExtensionFramework.getServices(ModelImageExporter.class).size());
        assertNotNull(ExtensionFramework.getService("org.osgi.service.cm.ConfigurationAdmin", null), "config admin");
        assertEquals(20, ExtensionFramework.getInstalledModules().size());

        // The log file is read from the local data folder that TestFramework set in
        // 2c8.appdata.local.
        String log = Files.readString(new File(System.getProperty("2c8.appdata.local"), "2conciliate.log").toPath());
        assertTrue(log.contains("Starting 2c8 Modeling Tool " + Application.getVersionName()), log);
    }

    @Test
    void licenceIsAlwaysDemo() {
        TestFramework.start();
        Activation activation = ExtensionFramework.getService(Activation.class);
        assertTrue(activation.isDemoLicense());
        // A key in the usual four-group shape must still be refused, and the licence must stay
        // demo afterwards.
        assertFalse(activation.activate("AAAA-BBBB-CCCC-DDDD"));
        assertTrue(activation.isDemoLicense());
    }
}
