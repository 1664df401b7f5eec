/*
 * Runs the repository manager's server tab against a repository server started in the same
 * process, driving it through the model, through Swing components and through a command-line child
 * process. A one-time setup starts that server on settings held in a shared Properties object,
 * saves it as the only known server, opens the manager and waits for the tab bound to the server's
 * port. Every test then shares the static view, model and store. Most tests first call admin(),
 * which closes any open repository and main window, logs out, logs in again and waits for the
 * folder tree to be rebuilt. Swing access goes through edt and run, which block on the event
 * dispatch thread, and waitFor polls a condition there until it holds or twenty seconds pass.
 */
package galvovan.repository.manager;

import static galvovan.TestFramework.HOME;
import static org.junit.jupiter.api.Assertions.*;

import galvovan.Application;
import galvovan.TestFramework;
import galvovan.gui.MainFrame;
import galvovan.language.Babel;
import galvovan.repository.manager.RepositorySourceModel.CreateRepositoryResult;
import galvovan.repository.manager.RepositorySourceModel.FolderNode;
import galvovan.repository.manager.RepositorySourceModel.RepositoryNode;
import galvovan.repository.manager.ServerRepositorySourceModel.LoginResult;
import galvovan.repository.users.ChangeMyPasswordEditor;
import galvovan.repository.users.ServerUserStore;
import galvovan.repository.users.ServerUsersEditor;

import java.awt.*;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.Predicate;

import javax.swing.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.*;
import se.pelrabex.extensions.store.connection.*;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.*;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.settings.ServerSettingsManager;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.store.session.ServerConnection;
import se.pelrabex.stub.server.RepositoryServer;

/** Server tabs against the repository server stand-in, run in-process. */
class ServerRepositoryIT {

    /**
     * The server is built on this object, and the login test changes its version entry between
     * attempts to get a version mismatch, so it stays a shared field rather than a local.
     */
    private static final Properties SETTINGS = new Properties();
    private static RepositoryServer server;
    private static ServerRepositorySourceView view;
    private static ServerRepositorySourceModel model;
    private static MTStore store;

    @BeforeAll
    static void start() throws Exception {
        SETTINGS.setProperty("dataFolder", new File(HOME, "server").getPath());
        // The server reports the client's own version so that logins are accepted; the login test
        // swaps in another value and then restores this one.
        SETTINGS.setProperty("version", Application.getVersion().toString());
        server = new RepositoryServer(SETTINGS);
        TestFramework.start();
        // A shell is registered only when the framework has none, so the setup can run after other
        // code has already registered one.
        if (ExtensionFramework.getService(Shell.class) == null) {
            ExtensionFramework.registerService(Shell.class.getName(), new ShellImpl(), null);
        }
        store = ExtensionFramework.getStore();
        // Saved as the only server, so the manager opens one server tab for it; the lookup below
        // tells that tab apart by comparing its HTTP port with the server's.
        Server settings = new Server();
        settings.setName("Stand-in");
        settings.setHostname("127.0.0.1");
        settings.setHttpPort(server.getPort());
        ServerSettingsManager.getInstance().saveServers(List.of(settings));
        run(() -> RepositoryManager.instance().open());
        // The tab may appear after open() returns, so this lookup is polled on the EDT by waitFor
        // and then run once more to get the view itself.
        Callable<Optional<RepositorySourceView>> tab = () -> RepositoryManager.instance().getViews().stream()
                .filter(v -> v instanceof ServerRepositorySourceView t && t.getModel().getServer().getHttpPort() == server.getPort()).findFirst();
        waitFor(() -> tab.call().isPresent());
        view = (ServerRepositorySourceView) edt(tab).get();
        run(() -> RepositoryManager.instance().openRepository("Stand-in", null));
        model = view.getModel();
    }

    /**
     * Tests compare labels and button texts with this bundle lookup instead of literal strings, so
     * they hold in whichever language is active.
     */
    static String text(String key) {
        return Babel.getInstance().getLanguageBundle().getString(key);
    }

    private static UserService users() {
        return store.service(UserService.class);
    }

    private static ModelType type() {
        return ExtensionFramework.getService(ModelExtension.class).getModelTypes().iterator().next();
    }

    /**
     * Wrapping the callable in a FutureTask lets invokeAndWait, which returns nothing, hand back
     * the callable's value; an exception it throws comes out of get() wrapped in an
     * ExecutionException.
     */
    static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    static void run(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * The condition is checked on the EDT before the first sleep, so one that already holds
     * returns at once; otherwise it is rechecked every 100 ms and the test fails with "timed out"
     * once 20000 ms have passed since the call. A condition that throws ends the wait with that
     * exception.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !edt(condition); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /**
     * Pre-order search: each matching child is added before the matches inside it and before its
     * later siblings, so get(0) is the first match in that order. The root itself is never
     * included.
     */
    static <T> List<T> find(Container root, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                result.add(type.cast(c));
            }
            if (c instanceof Container k) {
                result.addAll(find(k, type));
            }
        }
        return result;
    }

    /**
     * Matches the text exactly and takes the first such button in find's order; get() throws
     * NoSuchElementException when none matches.
     */
    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /**
     * The predicate is tested twice, once while waiting and once to pick the window, so it should
     * give the same answer on both calls.
     */
    static Window window(Predicate<Window> p) throws Exception {
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && p.test(w)));
        return edt(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && p.test(w)).findFirst().get());
    }

    /**
     * Closing the main frame through a WINDOW_CLOSING event and then closing the store's
     * repository connection leaves no repository open before the session changes.
     */
    private static void closeRepository() throws Exception {
        run(() -> {
            if (Application.getMainFrame() instanceof MainFrame f && f.isShowing()) {
                f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
            }
        });
        if (store.getConnection() instanceof MTRepositoryConnection c) {
            c.close();
        }
    }

    /**
     * Logging out first makes each login start a new session even when one is active. The old root
     * node is kept because reload replaces it with a new instance; waiting for a different object
     * shows the tree was rebuilt for this user.
     */
    private static void login(String user, String password) throws Exception {
        closeRepository();
        model.logout();
        assertEquals(LoginResult.Message.LOGGED_ON, model.login(user, password).getMessage());
        FolderNode before = model.getRootNode();
        run(model::reload);
        waitFor(() -> model.getRootNode() != before);
    }

    private static void admin() throws Exception {
        login("admin", "admin");
    }

    /**
     * Takes whichever configuration comes first in the key set of the loaded map; every repository
     * the tests create uses that content.
     */
    private static String xml() {
        return model.loadConfigurationContent(model.loadConfigurations().keySet().iterator().next());
    }

    /**
     * Creation is checked for OK, then the new node is awaited in the model's tree before being
     * returned, so callers get a non-null node.
     */
    private static RepositoryNode create(FolderNode parent, String name) throws Exception {
        assertEquals(CreateRepositoryResult.Message.OK, model.createRepository(parent, name, false, xml()).getMessage());
        waitFor(() -> model.findRepository(name, true) != null);
        return model.findRepository(name, true);
    }

    /**
     * Asks the server directly instead of the model's tree and returns null when no repository has
     * that title, which lets tests wait for a removal to reach the server.
     */
    private static MTRepository onServer(String name) {
        return store.getServer().findRepositories(true).stream().filter(r -> r.getTitle().equals(name)).findFirst().orElse(null);
    }

    /**
     * Opening the repository makes its workspace the store's current one, so the model is created
     * in that repository with the first model type of the model extension.
     */
    private static void addModel(RepositoryNode node, String title) throws Exception {
        node.getRepository().open();
        store.getCurrentWorkspace().createModel(type(), title);
    }

    @Test
    void loginPanelGivesTheMessageOfEachFailure() throws Exception {
        model.logout();
        LoginPanel panel = edt(() -> find(view, LoginPanel.class).get(0));
        AbstractButton login = button(panel, text("LoginPanel.login"));
        // A local interface is used because the attempt must throw checked exceptions, which a
        // plain function type does not allow.
        interface Attempt {
            String of(String user, String password) throws Exception;
        }
        // Fields are filled and the button clicked on the EDT; the test then waits until the
        // button is enabled again. The message is read from the last label in find's order.
        Attempt attempt = (user, password) -> {
            run(() -> {
                find(panel, JTextField.class).get(0).setText(user);
                find(panel, JPasswordField.class).get(0).setText(password);
                login.doClick();
            });
            waitFor(login::isEnabled);
            List<JLabel> labels = edt(() -> find(panel, JLabel.class));
            return labels.get(labels.size() - 1).getText();
        };
        // With the server reporting 6.0.0 the panel formats the client version and 6.0.0 into the
        // mismatch message.
        SETTINGS.setProperty("version", "6.0.0");
        assertEquals(String.format(text("LoginPanel.INCORRECT_VERSION"), Application.getVersion(), "6.0.0"), attempt.of("admin", "admin"));
        SETTINGS.setProperty("version", Application.getVersion().toString());
        FolderNode before = model.getRootNode();
        // A successful login leaves a single space as the message and rebuilds the tree, which is
        // awaited before the next step.
        assertEquals(" ", attempt.of("admin", "admin"));
        waitFor(() -> model.getRootNode() != before);
        users().saveUser("carl", "Carl", "carl", false, true, List.of());
        model.logout();
        // With the wrong password the credentials message is shown; with the right one this
        // account is still refused, with the disabled-user message.
        assertEquals(text("LoginPanel.FAILED_CREDENTIALS"), attempt.of("carl", "wrong"));
        assertEquals(text("LoginPanel.DISABLED_USER"), attempt.of("carl", "carl"));
        // A copy of the server on port 1 is tried through a separate model, so the shared model
        // keeps its session; no connection can be made there, giving FAILED_TO_CONNECT.
        Server nowhere = new Server(model.getServer());
        nowhere.setHttpPort(1);
        assertEquals(LoginResult.Message.FAILED_TO_CONNECT,
                new ServerRepositorySourceModel(store, new UIProgressBar(new JFrame()), Application.getShell().get(), nowhere).login("admin", "admin").getMessage());
    }

    @Test
    void logoutEndsTheSessionAndDetachesTheStore() throws Exception {
        admin();
        // The session object is kept so that, after logout, a call through it can be shown to
        // fail.
        ServerConnection session = (ServerConnection) store.getServer();
        model.logout();
        assertNull(store.getServer());
        assertThrows(RuntimeException.class, () -> session.service(UserService.class).findUsers(true));
    }

    @Test
    void repositoriesAndFoldersAreCreatedRenamedMovedAndRemoved() throws Exception {
        admin();
        FolderNode root = model.getRootNode();
        model.createFolder(root, "Projects");
        model.createFolder(root, "Old");
        run(() -> model.setShowFolders(true));
        // The indexes follow name order, not creation order: Old comes before Projects.
        FolderNode projects = root.getSubFolders().get(1);
        FolderNode old = root.getSubFolders().get(0);
        RepositoryNode sales = create(projects, "Sales");
        run(() -> model.renameRepository(sales, "Sales 2"));
        waitFor(() -> "Sales 2".equals(sales.getRepository().getName()) && onServer("Sales 2") != null);
        run(() -> model.moveRepositories(List.of(sales), root));
        // Once moved to the root the repository has no directory id on the server.
        waitFor(() -> sales.getParent() == root && onServer("Sales 2").getDirectoryId() == null);
        run(() -> model.renameFolder(projects, "Archive"));
        waitFor(() -> store.getServer().findDirectories().stream().anyMatch(d -> d.getName().equals("Archive")));
        run(() -> model.moveFolders(List.of(projects), old));
        // Moving the renamed folder under Old is checked on the server by the folder now having an
        // ancestor directory id.
        waitFor(() -> projects.getParent() == old
                && store.getServer().findDirectories().stream().anyMatch(d -> d.getName().equals("Archive") && d.getAncestorDirectoryId() != null));
        run(() -> {
            model.removeFolder(projects);
            model.removeRepositories(List.of(sales));
        });
        // Removing the folder and the repository leaves Old as the single directory on the server.
        waitFor(() -> onServer("Sales 2") == null && store.getServer().findDirectories().size() == 1);
    }

    @Test
    void templatesConvertAndCloneWithTheChosenLanguages() throws Exception {
        admin();
        RepositoryNode base = create(model.getRootNode(), "Base");
        addModel(base, "Kept");
        // Marking the repository as a template is awaited through loadTemplates, which then lists
        // one template.
        model.setTemplate(base, true);
        waitFor(() -> model.loadTemplates().size() == 1);
        MTLanguageHeader language = model.loadTemplates().get(0).findLanguageHeaders().iterator().next();
        // Creating from a template answers IN_PROGRESS, not OK: the copy is usable only after it
        // shows up in the tree and its status reads ONLINE.
        assertEquals(CreateRepositoryResult.Message.IN_PROGRESS,
                model.createRepository(model.getRootNode(), "Copy", base.getRepository().getRepositoryID(), List.of(language.getID()), language.getID()).getMessage());
        waitFor(() -> model.findRepository("Copy", true) != null);
        MTRepositoryConnection copy = model.findRepository("Copy", true).getRepository();
        waitFor(() -> "ONLINE".equals(copy.getStatus()));
        // The copy carries over the one model made in the base repository, and opening it shows
        // only the chosen language.
        assertEquals(1, copy.getModelCount());
        copy.open();
        assertEquals(List.of(language.getTitle()), store.getCurrentLanguages().stream().map(MTLanguageHeader::getTitle).toList());
        copy.close();
        model.setTemplate(base, false);
        waitFor(() -> model.loadTemplates().isEmpty());
    }

    @Test
    void workspacesAreCreatedAndChosen() throws Exception {
        admin();
        MTRepositoryConnection c = create(model.getRootNode(), "Work").getRepository();
        c.open();
        store.getCurrentRepository().createWorkspace("Second");
        c.close();
        // Index 1 picks the workspace made above, after the one the repository already had.
        c.setWorkspaceID(onServer("Work").findWorkspaceHeaders().get(1).getID());
        c.open();
        assertEquals("Second", store.getCurrentWorkspace().getTitle());
        c.close();
    }

    @Test
    void modelMadeInTheMainWindowIsThereAfterReopening() throws Exception {
        admin();
        RepositoryNode node = create(model.getRootNode(), "Models");
        // The view opens the repository and returns a future; within 30 seconds it must give a
        // shell frame that is showing.
        assertTrue(edt(view.openRepository(node.getRepository()).get(30, TimeUnit.SECONDS).getShellFrame()::isShowing));
        Application.getShell().get().open(store.getCurrentWorkspace().createModel(type(), "Flow"));
        // Waiting for an active model in the binder makes sure the model is open in the editor
        // before the repository is closed.
        waitFor(() -> ((BinderImpl) ExtensionFramework.getService(Binder.class)).getActiveModel() != null);
        closeRepository();
        node.getRepository().open();
        assertEquals(List.of("Flow"), store.getCurrentWorkspace().findModelHeaders().stream().map(m -> m.getTitle()).toList());
        node.getRepository().close();
    }

    @Test
    void dashboardListsMaintainedModelsAndOpensThem() throws Exception {
        admin();
        addModel(create(model.getRootNode(), "Dash"), "Plan");
        run(() -> {
            // The click switches the view to its dashboard and reloadDashboard fetches the lists.
            button(view, text("galvovan.repository.viewer.menu.dashboard")).doClick();
            model.reloadDashboard();
        });
        // Several dashboard lists exist; the one wanted is found by its first label being the
        // maintained-by-me title.
        UIDashboardEditableList<ModelReference> mine = edt(() -> find(view, UIDashboardEditableList.class).stream()
                .filter(l -> find(l, JLabel.class).get(0).getText().equals(text("ServerRepositorySourceView.maintainedByMe"))).findFirst().get());
        waitFor(() -> mine.getElements().stream().anyMatch(r -> r.getTitle().equals("Plan") && r.getRepositoryTitle().equals("Dash")));
        // logging out empties the lists; logging in again shows the same content
        run(button(view, text("galvovan.repository.viewer.menu.logout"))::doClick);
        // Logging out through the menu empties the list and disconnects the model before logging
        // back in through the panel.
        waitFor(() -> mine.getElements().isEmpty() && !model.isConnected());
        FolderNode before = model.getRootNode();
        run(() -> {
            LoginPanel panel = find(view, LoginPanel.class).get(0);
            find(panel, JTextField.class).get(0).setText("admin");
            find(panel, JPasswordField.class).get(0).setText("admin");
            button(panel, text("LoginPanel.login")).doClick();
        });
        waitFor(() -> model.getRootNode() != before);
        run(() -> {
            button(view, text("galvovan.repository.viewer.menu.dashboard")).doClick();
            model.reloadDashboard();
        });
        waitFor(() -> mine.getElements().stream().anyMatch(r -> r.getTitle().equals("Plan")));
        run(() -> {
            JList<?> list = find(mine, JList.class).get(0);
            // Selects Plan's row by its index among the elements, and Enter on the list opens that
            // model in the editor.
            list.setSelectedIndex(mine.getElements().stream().map(ModelReference::getTitle).toList().indexOf("Plan"));
            list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
        });
        waitFor(() -> ExtensionFramework.getService(Binder.class) instanceof BinderImpl b && b.getActiveModel() != null
                && "Plan".equals(b.getActiveModel().getModelData().getTitle()));
    }

    @Test
    void adminGetsTheUsersCardAndOthersChangeTheirOwnPassword() throws Exception {
        admin();
        AbstractButton users = button(view, text("galvovan.repository.viewer.menu.globalUsers"));
        run(users::doClick);
        waitFor(() -> find(view, ServerUsersEditor.class).get(0).isShowing());
        users().saveUser("dora", "Dora", "dora", false, false, List.of());
        login("dora", "dora");
        // The click is queued without waiting, so the test thread stays free to find and fill the
        // dialog even if the click does not return until the dialog closes.
        SwingUtilities.invokeLater(users::doClick);
        Window dialog = window(w -> w instanceof ChangeMyPasswordEditor);
        run(() -> {
            // Every password field of the dialog gets the same value, so the new password and its
            // repetition match.
            find(dialog, JPasswordField.class).forEach(p -> p.setText("new-pass"));
            button(dialog, text("Ok")).doClick();
        });
        waitFor(() -> !dialog.isShowing());
        // A successful login with the new password shows that the change was stored.
        login("dora", "new-pass");
    }

    @Test
    void membersAddedAfterTheUsersWereLoadedLeaveTheListsWhole() throws Exception {
        admin();
        create(model.getRootNode(), "Teams");
        MTRepository repository = onServer("Teams");
        ServerUserStore userStore = new ServerUserStore(store);
        // The users are loaded here, before gus exists, so gus is unknown to this store when the
        // teams are filled.
        userStore.getUsers();
        users().saveUser("gus", "Gus", "gus", false, false, List.of());
        for (String kind : List.of("G", "R")) {
            // For kinds G and R a team is made in the repository and both admin and gus become
            // members.
            users().setMembers(users().createTeam(kind, repository.getID(), "Team " + kind, List.of()), List.of("admin", "gus"), true);
        }
        // Gus joined after the users were loaded, so the store lists only admin for the group and
        // for the repository, without failing on the member it does not know.
        assertEquals(List.of("admin"), userStore.getUsers(userStore.getGroups(repository).get(0)).stream().map(MTUser::getUserName).toList());
        assertEquals(List.of("admin"), userStore.getUsers(repository).stream().map(MTUser::getUserName).toList());
    }

    @Test
    void aListedUserHasTheirOwnPrivileges() throws Exception {
        admin();
        create(model.getRootNode(), "Roles");
        MTRepository repository = onServer("Roles");
        users().saveUser("hal", "Hal", "hal", false, false, List.of());
        // Hal is the only member of a readers team that grants READ in this repository.
        users().setMembers(users().createTeam("R", repository.getID(), "Readers", List.of("READ")), List.of("hal"), true);
        // Hal is read back from the server, so the privilege check uses the team membership stored
        // there.
        MTUser hal = store.getServer().findUsers(true).stream().filter(u -> u.getUserName().equals("hal")).findFirst().get();
        assertTrue(hal.hasPrivileges(repository, MTUserHeader.RepositoryPrivilege.READ));
        assertFalse(hal.hasPrivileges(repository, MTUserHeader.RepositoryPrivilege.MANAGE_USERS));
    }

    @Test
    void sqlEditorShowsTheRowsOfAServerRepository() throws Exception {
        admin();
        create(model.getRootNode(), "Sql");
        run(() -> ExtensionFramework.getService(SQLEditor.class).show(null, false));
        // The SQL editor is found as the showing window that holds a text area.
        Window dialog = window(w -> !find(w, JTextArea.class).isEmpty());
        MTRepository sql = onServer("Sql");
        JTable table = edt(() -> {
            // The repository is chosen in the first combo box before the query runs, and the
            // result table must show one row with that repository's name.
            find(dialog, JComboBox.class).get(0).setSelectedItem(sql);
            find(dialog, JTextArea.class).get(0).setText("SELECT NAME FROM REPOSITORY");
            button(dialog, text("SQLEditor.run")).doClick();
            return find(dialog, JTable.class).get(0);
        });
        waitFor(() -> table.getRowCount() == 1 && "Sql".equals(table.getValueAt(0, 0)));
        run(dialog::dispose);
    }

    @Test
    void changesOfAnotherUserArePushed() throws Exception {
        admin();
        users().saveUser("erin", "Erin", "erin", true, false, List.of());
        RepositoryNode node = create(model.getRootNode(), "Push");
        MTConnectionFactory factory = ExtensionFramework.getService(MTConnectionFactory.class);
        // A second connection, logged in as erin, makes changes that the admin's model did not
        // make itself.
        ServerConnection erin = (ServerConnection) factory.connectToServer(model.getServer());
        erin.setUsername("erin");
        erin.setPassword("erin");
        erin.open();
        store.setDataSourceConnection(model.getConnection());
        factory.connectToServerRepository(erin.findRepository(node.getRepository().getRepositoryID())).renameTo("Pushed");
        erin.createRepository("From Erin", false, xml());
        // The admin's model sees the rename and the new repository without a reload, so the
        // changes reached it from the server.
        waitFor(() -> "Pushed".equals(node.getRepository().getName()) && model.findRepository("From Erin", true) != null);
        erin.close();
    }

    /**
     * The child process gets this folder's parent as its user home, so the tool keeps its settings
     * under this folder, which the last test searches for the password.
     */
    private static final File CLI = new File(HOME, "cli/.2conciliate");
    private static String output;

    /**
     * Runs the jar with the java binary of the running JVM and with stderr merged into stdout. All
     * output is read before waitFor, so the child never stalls on a full pipe; the output is kept
     * in a field for assertion messages and the exit code is returned.
     */
    private static int cli(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + CLI.getParent(), "-jar", "modeling-tool.jar"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    /**
     * ISO-8859-1 maps every byte to a character, so binary files can be read and searched as well
     * without a decoding error.
     */
    private static boolean contains(File folder, String text) throws Exception {
        try (var files = Files.walk(folder.toPath())) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                if (Files.readString(f, StandardCharsets.ISO_8859_1).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void commandLinePublishesAServerRepository() throws Exception {
        admin();
        addModel(create(model.getRootNode(), "Cli"), "Published");
        File profile = new File(HOME, "site.json");
        Files.writeString(profile.toPath(), "{\"type\":\"2conciliate_pages_profile\",\"title\":\"Site\",\"settings\":{}}");
        File out = new File(HOME, "cli-site");
        // An exit code other than 0 fails the test with the tool's output as the message.
        assertEquals(0, cli("-r", "-h", "127.0.0.1", "-t", "" + server.getPort(), "-u", "admin", "-p", "admin", "-n", "Cli", "-w", "Default",
                "-e", "-ppf", profile.getPath(), "-o", out.getPath()), output);
        // The published site must contain the model's title somewhere in its files.
        assertTrue(contains(out, "Published"), output);
    }

    @Test
    void publishConfigurationRunsEachEntryAndKeepsThePasswordOutOfTheLog() throws Exception {
        admin();
        users().saveUser("pub", "Publisher", "S3cret-Pass", true, false, List.of());
        RepositoryNode node = create(model.getRootNode(), "Periodic");
        addModel(node, "Nightly");
        // The publish profile is stored under the tool's roaming folder, in a subfolder named
        // after the repository id.
        File profiles = new File(CLI, "roaming/publish-profiles/" + node.getRepository().getRepositoryID());
        profiles.mkdirs();
        Files.writeString(new File(profiles, "site.json").toPath(), "{\"type\":\"2conciliate_pages_profile\",\"title\":\"Site\",\"data\":\"e30=\"}");
        // The entry stops inside the target string; each use appends a suffix and the closing
        // quote and brace, giving targets pc-one, pc-two and pc-three.
        String entry = "{\"repository\":\"Periodic\",\"workspace\":\"Default\",\"host\":\"127.0.0.1\",\"port\":" + server.getPort()
                + ",\"ssl\":false,\"user\":\"pub\",\"password\":\"S3cret-Pass\",\"profile\":\"Site\",\"target\":\"" + HOME + "/pc-";
        File config = new File(HOME, "pc.json");
        Files.writeString(config.toPath(), entry + "one\"}");
        assertEquals(0, cli("--pc", config.getPath()), output);
        // The same entry is given once as a single object and then as an array of two, and each
        // run must exit with 0.
        Files.writeString(config.toPath(), "[" + entry + "two\"}," + entry + "three\"}]");
        assertEquals(0, cli("--pc", config.getPath()), output);
        for (String target : List.of("one", "two", "three")) {
            assertTrue(contains(new File(HOME, "pc-" + target), "Nightly"), target);
        }
        Files.writeString(config.toPath(), "{\"repository\":\"Periodic\",\"password\":\"S3cret-Pass\"}");
        // An entry without host, user and the other required properties must fail and name the
        // missing ones.
        assertNotEquals(0, cli("--pc", config.getPath()));
        assertTrue(output.contains("The following properties are required"), output);
        // The password must appear neither in the tool's output nor in any file under the tool's
        // settings folder.
        assertFalse(output.contains("S3cret-Pass") || contains(CLI, "S3cret-Pass"));
    }
}
