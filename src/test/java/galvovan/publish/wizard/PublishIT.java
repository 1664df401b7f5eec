/*
 * Checks publishing on one repository that StoreIT makes: the profile lifecycle, export and
 * import, the web site, report and workbook outputs, the wizard, validation and the command line.
 * The repository is created once. Each test opens a connection to it before and closes it after,
 * so a test that closes it part-way must reopen it into connection. service(type) picks the
 * publish service for a profile type, and publish() writes into a new temporary folder through a
 * folder upload profile. Swing work runs through invokeAndWait or invokeLater, and waitFor polls
 * for up to 30 seconds.
 */
package galvovan.publish.wizard;

import static org.junit.jupiter.api.Assertions.*;

import galvovan.Application;
import galvovan.TestFramework;
import galvovan.publish.upload.FolderUploadProfile;
import galvovan.publish.upload.FolderUploadService;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.publish.DefaultPublishService;
import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.store.StoreIT;
import se.pelrabex.stub.server.RepositoryServer;

/** Publishing a repository of two models: profiles, web site, report, Excel, the wizard and the command line. */
class PublishIT {

    /**
     * Profile types of the web and report publish services; service() selects by these.
     */
    private static final String WEB = "2conciliate_pages_profile";
    private static final String REPORT = "2conciliate_report_profile";
    private static File repository;
    /**
     * Replaced before each test; validationTellsWhatKeepsAPublication points it at another
     * repository, which close() then closes.
     */
    private MTLocalRepositoryConnection connection;

    @BeforeAll
    static void makeRepository() throws Exception {
        repository = StoreIT.makeRepository("Publish");
    }

    @BeforeEach
    void open() throws Exception {
        connection = StoreIT.open(repository);
    }

    @AfterEach
    void close() throws Exception {
        connection.close();
    }

    private static PublishService service(String type) {
        // orElseThrow throws NoSuchElementException when no registered service has that profile
        // type.
        return ExtensionFramework.getServices(PublishService.class).stream().filter(s -> s.getProfileType().equals(type)).findFirst().orElseThrow();
    }

    private static List<PublishProfile> profiles() throws IOException {
        return new ArrayList<>(ExtensionFramework.getService(PublishProfileLocatorService.class).findProfiles());
    }

    private static List<MTModelHeader> models() {
        return ExtensionFramework.getStore().getCurrentWorkspace().findModelHeaders();
    }

    private static File publish(PublishProfile profile) throws Exception {
        File folder = Files.createTempDirectory("site").toFile();
        // Publishes without a parent for the progress panel, with empty option maps and false for
        // the flag.
        service(profile.getType()).publish(profile, new FolderUploadProfile(folder), new ProgressPanel(null), new HashMap<>(), false, new HashMap<>());
        return folder;
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 300 checks 100 ms apart, about 30 seconds, all on the calling thread; the final
        // assertion checks once more, so a timeout fails the test.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /** A server session beside the open local repository: the local one still gets the bundled default profile. */
    @Test
    void wizardListsTheProfilesMakingTheDefaultWebAndReportProfilesWhileAServerIsLoggedIn() throws Exception {
        // A RepositoryServer is started on a temporary data folder with the application's version,
        // then an admin session logs in and becomes the store's data source connection.
        Properties settings = new Properties();
        settings.setProperty("dataFolder", Files.createTempDirectory("server").toString());
        settings.setProperty("version", Application.getVersion().toString());
        Server address = new Server();
        address.setHostname("127.0.0.1");
        address.setHttpPort(new RepositoryServer(settings).getPort());
        MTServerConnection session = ExtensionFramework.getService(MTConnectionFactory.class).connectToServer(address);
        session.setUsername("admin");
        session.setPassword("admin");
        session.open();
        ExtensionFramework.getStore().setDataSourceConnection(session);
        PublishWizard[] wizard = new PublishWizard[1];
        // Every existing profile is removed first, so the profiles stored afterwards are only the
        // ones the wizard creates.
        for (PublishProfile profile : profiles()) {
            ((MutablePublishProfile) profile).remove();
        }
        SwingUtilities.invokeAndWait(() -> {
            wizard[0] = new PublishWizard(null, null, false);
            wizard[0].setVisible(true);
        });
        // Loading counts as done when the wizard's first list reaches three entries; after that
        // exactly two profiles must be stored, the default web profile and a report profile titled
        // New profile.
        JList<?> list = find(wizard[0], JList.class, l -> true);
        waitFor(() -> list.getModel().getSize() == 3);
        SwingUtilities.invokeAndWait(wizard[0]::dispose);
        assertEquals(Set.of("Default web profile/" + WEB, "New profile/" + REPORT),
                Set.copyOf(profiles().stream().map(p -> p.getTitle() + "/" + p.getType()).toList()));
        session.close();
    }

    @Test
    void profilesAreCreatedEditedCopiedAndRemoved() throws Exception {
        PublishService web = service(WEB);
        int before = profiles().size();
        // createProfile only builds the profile, which is stored on save(); saving again after a
        // change updates it, so profile plus copy give before + 2.
        MutablePublishProfile profile = web.createProfile("Site");
        assertEquals(before, profiles().size(), "saved only on save()");
        profile.save();
        profile.setTitle("Site 2");
        profile.setProfileData("{\"models\":[1]}".getBytes(StandardCharsets.UTF_8));
        profile.save();
        MutablePublishProfile copy = web.createProfile("Copy of Site 2");
        // The copy takes the same data bytes, and the stored copy must read them back unchanged.
        copy.setProfileData(profile.getProfileData());
        copy.save();
        assertEquals(before + 2, profiles().size());
        assertTrue(profiles().stream().anyMatch(p -> p.getTitle().equals("Site 2")));
        PublishProfile saved = profiles().stream().filter(p -> p.getTitle().equals("Copy of Site 2")).findFirst().orElseThrow();
        assertEquals("{\"models\":[1]}", new String(saved.getProfileData()));
        profile.remove();
        copy.remove();
        assertEquals(before, profiles().size());
    }

    @Test
    void exportedProfilesImportIntoCompatibleServicesOnly() throws Exception {
        PublishService web = service(WEB), report = service(REPORT);
        MutablePublishProfile profile = web.createProfile("Site");
        profile.setDescription("All models");
        File file = File.createTempFile("site", ".publishx");
        // The logo is set from a 4 × 4 image through modifyLogo before the profile is exported.
        web.exportProfile(web.modifyLogo(profile, new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)), file);
        // The web service must accept the file, the report service must refuse it, and the web
        // service must refuse an empty .publishx file.
        assertEquals(List.of(true, false, false), List.of(web.isImportCompatible(file), report.isImportCompatible(file),
                web.isImportCompatible(File.createTempFile("empty", ".publishx"))));
        PublishProfile imported = web.importProfile(file);
        assertEquals(List.of("Site", "All models", WEB), List.of(imported.getTitle(), imported.getDescription(), imported.getType()));
        assertTrue(new String(imported.getProfileData()).contains("\"logo\":\"iVBOR"), "PNG logo kept");
        assertEquals(List.of(true, false), List.of(web.isCompatible(imported), report.isCompatible(imported)));
        // Importing into the wrong service throws, carrying the service's type and then the
        // profile's type.
        IncompatibleProfileException ex = assertThrows(IncompatibleProfileException.class, () -> report.importProfile(file));
        assertEquals(List.of(REPORT, WEB), List.of(ex.getServiceType(), ex.getProfileType()));
    }

    @Test
    void webSiteHasAnIndexAndAPagePerModelWithItsPictureAndSymbols() throws Exception {
        // A new profile publishes every model: index.html links model-<id>.html for each, so model
        // 5 titled Order gives <a href="model-5.html">Order</a>, and each page has a title
        // heading, a cell for each symbol title and a readable model-<id>.png.
        File site = publish(service(WEB).createProfile("Site"));
        String index = read(new File(site, "index.html"));
        for (MTModelHeader model : models()) {
            assertTrue(index.contains("<a href=\"model-" + model.getID() + ".html\">" + model.getTitle() + "</a>"), index);
            String page = read(new File(site, "model-" + model.getID() + ".html"));
            assertTrue(page.contains("<h1>" + model.getTitle() + "</h1>"), page);
            model.load().getSymbols().forEach(s -> assertTrue(page.contains("<td>" + s.getTitle() + "</td>"), page));
            assertNotNull(ImageIO.read(new File(site, "model-" + model.getID() + ".png")));
        }
    }

    @Test
    void reportIsAPdfNamingTheModels() throws Exception {
        Charset latin = StandardCharsets.ISO_8859_1;
        // ISO-8859-1 maps each byte to one char, so stream bodies can be turned back into their
        // exact bytes.
        String pdf = new String(Files.readAllBytes(new File(publish(service(REPORT).createProfile("Report")), "Report.pdf").toPath()), latin);
        assertTrue(pdf.startsWith("%PDF"));
        StringBuilder text = new StringBuilder();
        // A lazy match takes each body between stream and the next endstream; inflated bodies are
        // searched for each model title inside parentheses, the form PDF uses for literal strings.
        Matcher stream = Pattern.compile("(?s)stream\r?\n(.*?)endstream").matcher(pdf);
        while (stream.find()) {
            try {
                // Bodies that are not zlib data throw an IOException and are skipped.
                text.append(new String(new InflaterInputStream(new ByteArrayInputStream(stream.group(1).getBytes(latin))).readAllBytes(), latin));
            } catch (IOException image) {
            }
        }
        models().forEach(m -> assertTrue(text.indexOf("(" + m.getTitle() + ")") >= 0, m.getTitle()));
    }

    @Test
    void excelWorkbookHasARowPerModelAndPerObject() throws Exception {
        File file = File.createTempFile("models", ".xlsx");
        // With an empty set as the second argument, sheet 0 must have one more row than there are
        // models, with the first model's title in row 1, column 0, and sheet 1 must have five
        // rows.
        PublishExcelService.export(models(), Set.of(), file);
        try (Workbook workbook = WorkbookFactory.create(file)) {
            assertEquals(1 + models().size(), workbook.getSheetAt(0).getPhysicalNumberOfRows());
            assertEquals(models().get(0).getTitle(), workbook.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
            assertEquals(1 + 4, workbook.getSheetAt(1).getPhysicalNumberOfRows());
        }
    }

    @Test
    void changedContentAndLogoArePublished() throws Exception {
        // modifyContent limits the profile to the second model's id.
        MTModelHeader only = models().get(1);
        DefaultPublishService publishing = ExtensionFramework.getService(DefaultPublishService.class);
        PublishProfile profile = publishing.modifyContent(service(WEB).createProfile("Site"), () -> List.of(only.getID()), only);
        File site = publish(publishing.modifyLogo(profile, new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)));
        // Only the index, the logo and that model's page and picture must be written, compared as
        // sorted file names.
        assertEquals(List.of("index.html", "logo.png", "model-" + only.getID() + ".html", "model-" + only.getID() + ".png"),
                Arrays.stream(site.list()).sorted().toList());
    }

    @Test
    void publishImmediatelyPublishesWithoutTheWizardPages() throws Exception {
        // Publishing through DefaultPublishService here needs a Shell, so one is registered when
        // no earlier test has done so.
        if (ExtensionFramework.getService(Shell.class) == null) {
            ExtensionFramework.registerService(Shell.class.getName(), new ShellImpl(), null);
        }
        File folder = new File(Files.createTempDirectory("now").toFile(), "site");
        // Queued on the event thread without waiting; the test thread then polls for the written
        // index.
        SwingUtilities.invokeLater(() -> assertDoesNotThrow(() -> ExtensionFramework.getService(DefaultPublishService.class)
                .publish(service(WEB).createProfile("Now"), new FolderUploadProfile(folder))));
        waitFor(() -> new File(folder, "index.html").exists() && profiles().size() >= 2); // the wizard has loaded its profiles
        // Any PublishWizard windows still open are disposed.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof PublishWizard).forEach(Window::dispose));
    }

    @Test
    void previousIsOffWhileAPublicationRuns() throws Exception {
        File folder = Files.createTempDirectory("running").toFile();
        PublishProfile profile = service(WEB).createProfile("Running");
        PublishWizard[] wizard = new PublishWizard[1];
        AbstractButton[] previous = new AbstractButton[1];
        SwingUtilities.invokeAndWait(() -> {
            wizard[0] = new PublishWizard(null, null, false);
            wizard[0].setVisible(true);
            // publishImmediately runs in the same event-thread task as setVisible, so Previous is
            // checked while the publication is still running; afterwards it is polled until it is
            // enabled again.
            wizard[0].publishImmediately(service(WEB), profile, new FolderUploadService(), new FolderUploadProfile(folder));
            previous[0] = find(wizard[0], AbstractButton.class, b -> "Previous".equals(b.getText()));
            assertFalse(previous[0].isEnabled(), "Previous while the publication runs");
        });
        // isEnabled is read on the event thread at each poll.
        waitFor(() -> onEdt(previous[0]::isEnabled));
        SwingUtilities.invokeAndWait(wizard[0]::dispose);
    }

    private static <T> T find(Container c, Class<T> type, Predicate<T> which) {
        for (Component child : c.getComponents()) {
            // Depth-first: a matching child is returned before its own children are searched, and
            // null comes back when nothing matches.
            T found = type.isInstance(child) && which.test(type.cast(child)) ? type.cast(child)
                    : child instanceof Container ? find((Container) child, type, which) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        Object[] result = new Object[1];
        // assertDoesNotThrow turns a checked exception from call into a test failure inside the
        // Runnable.
        SwingUtilities.invokeAndWait(() -> result[0] = assertDoesNotThrow(call::call));
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    @Test
    void validationTellsWhatKeepsAPublication() throws Exception {
        List<String> said = new ArrayList<>();
        // Collects every title and description, and each profile error as its title plus whether
        // an editor key came with it.
        PublishService.InvalidMessage message = new PublishService.InvalidMessage() {
            @Override
            public void setTitle(String title) {
                said.add(title);
            }

            @Override
            public void setDescription(String description) {
                said.add(description);
            }

            @Override
            public void setErrorInProfile(String title, String question, PublishService.ProfileEditorKey key) {
                said.add(title + " " + (key != null));
            }
        };
        PublishService web = service(WEB);
        MutablePublishProfile gone = web.createProfile("Gone");
        // No model in the repository has this id, so validation must fail with the profile-error
        // message.
        gone.setProfileData("{\"models\":[123456]}".getBytes(StandardCharsets.UTF_8));
        assertFalse(web.validateBeforePublish(gone, message, null));
        // A new profile must pass while the repository has models.
        assertTrue(web.validateBeforePublish(web.createProfile("All"), message, null));
        connection.close();
        File empty = Files.createTempDirectory("empty").toFile();
        // The test switches to a new repository created with a null configuration; the same
        // profile then fails with Nothing to publish.
        ExtensionFramework.getService(DataSourceFactory.class).createLocalDataSource(empty).create("Empty", null, null, "user", "A", "B");
        connection = StoreIT.open(empty);
        assertFalse(web.validateBeforePublish(gone, message, null));
        // Three entries: one from the first call, none from the passing call, and a title and a
        // description from the empty repository.
        assertEquals(List.of("The profile's models are gone true", "Nothing to publish", "The repository has no models to publish."), said);

        FolderUploadService upload = new FolderUploadService();
        FolderUploadProfile folder = new FolderUploadProfile(Files.createTempDirectory("upload").toFile());
        // A null message means no objection; an empty folder passes, a folder that already holds
        // index.html gets a message unless the first argument is true, and a plain file as the
        // target throws IOException.
        assertNull(upload.getValidationMessage(false, folder));
        File file = new File(folder.getFolder(), "index.html");
        Files.writeString(file.toPath(), "old");
        assertNotNull(upload.getValidationMessage(false, folder), "asks before replacing files");
        assertNull(upload.getValidationMessage(true, folder));
        IOException ex = assertThrows(IOException.class, () -> upload.getValidationMessage(false, new FolderUploadProfile(file)));
        assertTrue(ex.getMessage().endsWith("cannot be written to."), ex.getMessage());
    }

    @Test
    void commandLineWritesTheSameWebSiteAndRefusesUnknownProfiles() throws Exception {
        MutablePublishProfile profile = service(WEB).createProfile("Site");
        profile.save();
        // The site is published in the same JVM first and the profile is exported to a file; the
        // connection is then closed so the child JVM can open the repository.
        File inProcess = publish(profile);
        File profileFile = File.createTempFile("site", ".publishx");
        service(WEB).exportProfile(profile, profileFile);
        connection.close();
        File byName = new File(inProcess.getPath() + "-name");
        File byFile = new File(inProcess.getPath() + "-file");
        try {
            // -pp picks a saved profile by title, -ppf reads an exported profile file, and an
            // unknown title must exit 1 with its message.
            assertEquals(0, cli("-l", "-n", repository.getPath(), "-e", "-pp", "Site", "-o", byName.getPath()), cliOutput);
            assertEquals(0, cli("-l", "-n", repository.getPath(), "-e", "-ppf", profileFile.getPath(), "-o", byFile.getPath()), cliOutput);
            assertEquals(1, cli("-l", "-n", repository.getPath(), "-e", "-pp", "Nope", "-o", byName.getPath()), cliOutput);
            assertTrue(cliOutput.contains("No such publish profile: Nope"), cliOutput);
        } finally {
            // Reopened in finally so close() after the test has a connection, and the profile is
            // removed so it does not change later profile counts.
            connection = StoreIT.open(repository);
            profile.remove();
        }
        for (File site : List.of(byName, byFile)) {
            // Both command-line sites must hold the same file names and the same index.html as the
            // in-process site.
            assertEquals(Arrays.stream(inProcess.list()).sorted().toList(), Arrays.stream(site.list()).sorted().toList());
            assertEquals(read(new File(inProcess, "index.html")), read(new File(site, "index.html")));
        }
    }

    private String cliOutput;

    private int cli(String... args) throws Exception {
        String data = TestFramework.HOME + "/cli";
        // The data folders all go under HOME/cli, as in CommandLineIT, but user.home is not set
        // here.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-D2c8.appdata.local=" + data,
                "-D2c8.appdata.roaming=" + data, "-D2c8.appdata.settings=" + data, "-jar", "modeling-tool.jar"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        cliOutput = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }
}
