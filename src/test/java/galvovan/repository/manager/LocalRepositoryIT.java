/*
 * Tests the Local tab of the repository manager through its actions and menus. It covers creating,
 * renaming, moving, removing, sorting, backing up, restoring and importing local repositories,
 * plus the workspace editor, licence and support dialogs. Setup opens the manager once and selects
 * the tab. Before each test, the Settings dialog points the root at a new temporary folder, so
 * every test starts without repositories. Actions are queued with start(), which returns the
 * newest showing dialog; helpers fill fields, press buttons by their translated text and answer
 * option panes. Several tests expect three repositories to be the limit, as the demo-licence
 * message states.
 */
package galvovan.repository.manager;

import static galvovan.repository.manager.ServerRepositoryIT.*;
import static org.junit.jupiter.api.Assertions.*;

import galvovan.*;
import galvovan.gui.MainFrame;
import galvovan.language.Babel;
import galvovan.repository.manager.RepositorySourceModel.RepositoryNode;

import java.awt.*;
import java.awt.event.*;
import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

import javax.swing.*;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.junit.jupiter.api.*;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.osgi.ShellImpl;

/** The Local tab of the Repository Manager and its menus, each job started as in the window. */
class LocalRepositoryIT {

    private static LocalRepositorySourceView view;
    private static LocalRepositorySourceModel model;
    /**
     * The current test's root folder, replaced by newFolder before each test.
     */
    private static File dir;

    @BeforeAll
    static void open() throws Exception {
        TestFramework.start();
        ExtensionFramework.registerService(Shell.class.getName(), new ShellImpl(), null);
        // Opened through the event queue; the next line waits until the window shows.
        SwingUtilities.invokeLater(RepositoryManager.instance()::open);
        waitFor(RepositoryManager.instance()::isShowing);
        // Index 1 is the Local tab; the workspace test switches to index 0 and back.
        run(() -> find(RepositoryManager.instance(), JTabbedPane.class).get(0).setSelectedIndex(1));
        view = find(RepositoryManager.instance(), LocalRepositorySourceView.class).get(0);
        model = view.getModel();
    }

    @BeforeEach
    void newFolder() throws Exception {
        // A new folder under the test home with the prefix "repos" isolates each test's
        // repositories.
        dir = Files.createTempDirectory(TestFramework.HOME.toPath(), "repos").toFile();
        JDialog settings = menu("Settings...");
        name(settings, dir.getPath());
        click(settings, "Ok");
        // The root change is done once the root node's folder has the new folder's name.
        waitFor(() -> model.getRootNode().getFolder().getName().equals(dir.getName()));
    }

    private static RepositoryNode repo(String name) throws Exception {
        // Null configuration content is passed, and the node is returned only once the model can
        // find it.
        model.createRepository(model.getRootNode(), name, false, model.loadConfigurationContent(null));
        waitFor(() -> found(name) != null);
        return found(name);
    }

    private static JDialog top(Window not) throws Exception {
        waitFor(() -> List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof JDialog && w.isShowing() && w != not));
        // Returns the last showing JDialog other than not in Window.getWindows() order, used as
        // the newest. Passing a parent dialog yields its child message, and null excludes nothing.
        return edt(() -> (JDialog) List.of(Window.getWindows()).stream().filter(w -> w instanceof JDialog && w.isShowing() && w != not).reduce((a, b) -> b).get());
    }

    private static RepositoryNode found(String name) {
        return model.findRepository(name, true);
    }

    private static MTLocalRepositoryConnection local(String name) {
        return (MTLocalRepositoryConnection) found(name).getRepository();
    }

    private static String lang(String key) {
        return Babel.getInstance().getLanguageBundle().getString(key);
    }

    private static JDialog start(Runnable job) throws Exception {
        // The job is queued without waiting for it, and the dialog it shows is then taken with
        // top(null).
        SwingUtilities.invokeLater(job);
        return top(null);
    }

    private static String text(JDialog d) throws Exception {
        // String concatenation turns a null message into "null" instead of throwing.
        return edt(() -> "" + find(d, JOptionPane.class).get(0).getMessage());
    }

    private static void answer(JDialog d, String input) throws Exception {
        JOptionPane pane = find(d, JOptionPane.class).get(0);
        // The input value is set before the value; setting the value to OK_OPTION closes the pane.
        // Null serves for plain messages and confirmations, and a string answers an input dialog,
        // e.g. "Projects" for createFolder.
        run(() -> pane.setInputValue(input));
        run(() -> pane.setValue(JOptionPane.OK_OPTION));
    }

    private static void click(Container c, String key) {
        // Buttons match on their translated text; the click is queued so that a dialog it opens
        // does not hold up the test.
        SwingUtilities.invokeLater(() -> find(c, AbstractButton.class).stream().filter(b -> lang(key).equals(b.getText())).findFirst().get().doClick());
    }

    private static void choose(JDialog chooser, File file) throws Exception {
        JFileChooser c = find(chooser, JFileChooser.class).get(0);
        run(() -> c.setSelectedFile(file));
        // approveSelection acts as the chooser's approve button for the file set just before.
        run(c::approveSelection);
    }

    private static void select(TreePath path) throws Exception {
        run(() -> find(view, JXTreeTable.class).get(0).getTreeSelectionModel().setSelectionPath(path));
    }

    private static void name(JDialog d, String name) throws Exception {
        run(() -> find(d, JTextField.class).get(0).setText(name));
    }

    @Test
    void everyConfigurationGivesTheDemoConfigurationUpToTheLimit() throws Exception {
        // A custom configuration file is written under the settings folder so the combo offers
        // more than one choice.
        File custom = new File(System.getProperty("2c8.appdata.settings"), "config/" + UUID.randomUUID() + ".mtc");
        custom.getParentFile().mkdirs();
        Files.writeString(custom.toPath(), RepositoryConfigurationFactory.getStandardConfiguration());
        for (int i : new int[]{0, 1, 2}) {
            JDialog d = start(view::createRepository);
            name(d, "R" + i);
            // Index i picks the i-th configuration for repository Ri, with i from 0 to 2.
            run(() -> find(d, JComboBox.class).get(0).setSelectedIndex(i));
            click(d, "Ok");
            waitFor(() -> found("R" + i) != null);
            // Reads the stored configuration over JDBC from the REPOSITORY table; each choice is
            // expected to yield the one named "Demo".
            try (ResultSet rs = local("R" + i).getDataSource().getConnection().createStatement().executeQuery("SELECT CONFIGURATION FROM REPOSITORY")) {
                rs.next();
                assertEquals("Demo", RepositoryConfigurationFactory.loadConfiguration(rs.getString(1)).getName());
            }
        }
        // A fourth create is refused with the licence message formatted with 3, and answer() then
        // closes it.
        assertEquals(String.format(lang("RepositorySourceView.demo_license.message"), 3), text(start(view::createRepository)));
        answer(top(null), null);
    }

    @Test
    void restoresAreRefusedAtTheDemoLicenceLimit() throws Exception {
        for (String name : new String[]{"X", "Y", "Z"}) {
            repo(name);
        }
        // A zip with one empty entry, Restored/repository.properties, is enough to reach the
        // licence check.
        File zip = new File(dir + ".zip");
        try (var out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("Restored/repository.properties"));
        }
        String refused = String.format(lang("RepositorySourceView.demo_license.message"), 3);
        assertEquals(refused, text(start(view::restoreDemoRepository)));
        answer(top(null), null);
        JDialog chooser = start(view::restoreRepositories);
        choose(chooser, zip);
        // The refusal appears as a child of the file chooser, hence top(chooser).
        assertEquals(refused, text(top(chooser)));
        answer(top(chooser), null);
        // Only the three folders remain, so neither restore added a repository.
        assertEquals(List.of("X", "Y", "Z"), List.of(dir.list()).stream().sorted().toList());
    }

    @Test
    void emptyDuplicateIllegalAndExistingNamesAreRefused() throws Exception {
        repo("Taken");
        new File(dir, "Plain").mkdir();
        JDialog d = start(view::createRepository);
        // Each pair holds a name and the key of the message it must raise. "Plain" is a folder on
        // disk with no repository in it.
        for (String[] c : new String[][]{{"", "UIInputDialog.nameRequired"}, {"Taken", "galvovan.repository.viewer.duplicateRepository"},
                {"a?b", "galvovan.repository.viewer.repositoryWithIllegalCharacters"}, {"Plain", "galvovan.repository.viewer.repositoryFolderExists"}}) {
            name(d, c[0]);
            click(d, "Ok");
            assertEquals(lang(c[1]), text(top(d)));
            answer(top(d), null);
            // After each refusal the dialog must still be showing for the next try.
            waitFor(d::isShowing);
        }
        click(d, "Cancel");
    }

    @Test
    void foldersAndRepositoriesAreCreatedRenamedMovedAndRemoved() throws Exception {
        RepositoryNode node = repo("First");
        // Folder view is switched on here and off at the end so later tests get the view they
        // started with.
        run(view::toggleFolderView);
        answer(start(view::createFolder), "Projects");
        waitFor(() -> model.getRootNode().hasFolder("Projects"));
        select(node.getPath());
        answer(start(view::renameRepository), "Second");
        waitFor(() -> new File(dir, "Second").isDirectory());
        // Moving the node renames it on disk as well, from dir/Second to dir/Projects/Second.
        model.moveRepositories(List.of(node), model.getRootNode().getSubFolders().get(0));
        waitFor(() -> new File(dir, "Projects/Second").isDirectory());
        select(model.getRootNode().getSubFolders().get(0).getPath());
        answer(start(view::renameFolder), "Archive");
        // After the folder rename the repository must still be found and its settings directory
        // must exist at the new place.
        waitFor(() -> new File(dir, "Archive/Second").isDirectory() && found("Second") != null
                && local("Second").getSettingsDirectory().isDirectory());
        var archive = model.getRootNode().getSubFolders().get(0);
        select(found("Second").getPath());
        // Null answers the removal confirmation.
        answer(start(view::removeRepositories), null);
        waitFor(() -> !archive.hasRepositories() && !new File(dir, "Archive/Second").exists());
        select(archive.getPath());
        // removeFolder runs without a dialog here.
        run(view::removeFolder);
        waitFor(() -> !new File(dir, "Archive").exists() && model.getRootNode().getSubFolders().isEmpty());
        run(view::toggleFolderView);
    }

    @Test
    void sortByModelCountAndTypeAhead() throws Exception {
        for (String name : new String[]{"B", "A", "C"}) {
            // Model counts are B=0, A=2, C=1, their positions in "BCA".
            repo(name).getRepository().setIntegerProperty("modelCount", "BCA".indexOf(name));
        }
        JXTreeTable table = find(view, JXTreeTable.class).get(0);
        // An ascending sort on column 2 orders the counts 0, 1, 2, so the rows read B, C, A.
        run(() -> model.sortByColumn(2, true));
        assertEquals("BCA", edt(() -> "" + table.getValueAt(0, 0) + table.getValueAt(1, 0) + table.getValueAt(2, 0)));
        // Typing 'c' in the table must select repository C.
        run(() -> table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'c')));
        waitFor(() -> view.getSelection().getRepositories().contains(found("C")));
    }

    @Test
    void workspaceChosenInTheEditorOpensAndBecomesRecent() throws Exception {
        select(repo("W").getPath());
        JDialog editor = start(view::editWorkspaces);
        click(editor, "WorkspaceEditor.newWorkspace");
        answer(top(editor), "Second");
        JList<?> list = find(editor, JList.class).get(0);
        // The new workspace is the second entry and is selected.
        waitFor(() -> list.getModel().getSize() == 2 && list.getSelectedIndex() == 1);
        click(editor, "RepositoryActions.OPEN_REPOSITORY");
        waitFor(() -> Application.getMainFrame() instanceof MainFrame);
        // Opening from the editor switches to the main frame with the chosen workspace current.
        assertEquals("Second", ExtensionFramework.getStore().getCurrentWorkspace().getTitle());
        run(() -> Application.getMainFrame().dispatchEvent(new WindowEvent((Window) Application.getMainFrame(), WindowEvent.WINDOW_CLOSING)));
        JTabbedPane tabs = find(RepositoryManager.instance(), JTabbedPane.class).get(0);
        run(() -> tabs.setSelectedIndex(0));
        // After the main frame closes, the first tab's first button shows "W", the repository just
        // used.
        waitFor(() -> find(tabs, JButton.class).get(0).getText().equals("W"));
        run(() -> tabs.setSelectedIndex(1));
    }

    @Test
    void backupRestoreExportFileAndDemoRepository() throws Exception {
        RepositoryNode node = repo("Kept");
        node.getRepository().open();
        // The restore and the export copy are checked later for this single model.
        ExtensionFramework.getStore().getCurrentWorkspace().createModel(ExtensionFramework.getService(ModelExtension.class).getModelTypes().iterator().next(), "Flow");
        File zip = new File(dir + ".zip");
        choose(start(view::backupRepositories), zip);
        // Waits until the backup has written bytes before removing the original.
        waitFor(() -> zip.length() > 0);
        run(() -> model.removeRepositories(List.of(node)));
        waitFor(() -> model.getRepositoryCount() == 0);
        choose(start(view::restoreRepositories), zip);
        waitFor(() -> found("Kept") != null);
        File export = new File(dir + ".bmt");
        ExtensionFramework.getService(MTImportService.class).exportRepository(local("Kept").getDataSource(), null, export);
        JDialog d = start(view::createRepository);
        name(d, "Copy");
        click(d, "NewRepositoryDialog.exportFile");
        click(d, "Ok");
        choose(top(d), export);
        // A model count of 1 shows the export kept the "Flow" model.
        waitFor(() -> found("Copy") != null && found("Copy").getRepository().getModelCount() == 1);
        run(view::restoreDemoRepository);
        // The demo repository appears under the translated company name.
        waitFor(() -> found(lang("galvovan.repository.viewer.LocalRepositoryModel.demoCompany")) != null);
    }

    @Test
    void exportFileOfANewerVersionIsRefusedWithAMessage() throws Exception {
        File newer = new File(dir + ".bmt");
        try (var out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(newer))) {
            out.putNextEntry(new java.util.zip.ZipEntry("header.properties"));
            // The header declares database version 99, which must be rejected with the validation
            // error.
            out.write("name=Newer\ndatabaseVersion=99\n".getBytes());
        }
        JDialog d = start(view::createRepository);
        name(d, "Newer");
        click(d, "NewRepositoryDialog.exportFile");
        click(d, "Ok");
        JDialog chooser = top(d);
        choose(chooser, newer);
        JDialog message = top(chooser);
        assertEquals(lang("galvovan.repository.viewer.validationError"), text(message));
        answer(message, null);
        // Nothing is created after the refusal.
        assertNull(found("Newer"));
    }

    private static JDialog menu(String key) throws Exception {
        JMenuBar bar = edt(RepositoryManager.instance()::getJMenuBar);
        for (int i = 0; i < bar.getMenuCount(); i++) {
            // Only items directly in each top-level menu are searched, not nested submenus.
            for (Component c : bar.getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem item && lang(key).equals(item.getText())) {
                    return start(item::doClick);
                }
            }
        }
        // The key goes in the error so an unknown menu item is easy to spot.
        throw new AssertionError(key);
    }

    @Test
    void licenceRefusesKeysAndSupportShowsTheLog() throws Exception {
        JDialog licence = menu("galvovan.repository.viewer.menu.licenseKey");
        name(licence, "KEY-1");
        click(licence, "LicenseInfoDialog.activate");
        // "KEY-1" is refused with the invalid-key message.
        assertEquals(lang("LicenseInfoDialog.invalidKey"), text(top(licence)));
        answer(top(licence), null);
        run(licence::dispose);
        JDialog support = menu("repository.manager.help.menu.support");
        // The support dialog's text area must hold the logger's init line, which shows the log is
        // loaded.
        assertTrue(edt(() -> find(support, JTextArea.class).get(0).getText().contains("INFO [galvovan.logg.LoggZookeeper.init]")));
        run(support::dispose);
    }
}
