package galvovan.repository.manager;

import static galvovan.repository.manager.ServerRepositoryIT.*;
import static org.junit.jupiter.api.Assertions.*;

import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.TestFramework;
import galvovan.gui.MainFrame;
import galvovan.language.Babel;
import galvovan.repository.manager.RepositorySourceModel.FolderNode;
import galvovan.repository.manager.RepositorySourceModel.RepositoryNode;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.swing.*;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.junit.jupiter.api.*;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.releasenotes.ReleaseNotesDialog;

/** The Local tab of the Repository Manager and its menus, each job started as the window starts it. */
class LocalRepositoryIT {

    private static final ResourceBundle LANG = Babel.getInstance().getLanguageBundle();
    private static LocalRepositorySourceView view;
    private static LocalRepositorySourceModel model;
    private static File dir;

    @BeforeAll
    static void open() throws Exception {
        TestFramework.start();
        if (ExtensionFramework.getService(Shell.class) == null) {
            ExtensionFramework.registerService(Shell.class.getName(), new ShellImpl(), null);
        }
        SwingUtilities.invokeLater(RepositoryManager.instance()::open);
        waitFor(RepositoryManager.instance()::isShowing);
        run(() -> List.of(Window.getWindows()).stream().filter(w -> w instanceof ReleaseNotesDialog).forEach(Window::dispose));
        tab(1);
        view = edt(() -> (LocalRepositorySourceView) RepositoryManager.instance().getViews().get(0));
        model = view.getModel();
    }

    /** Each test in a new, empty local repository folder, chosen as the settings dialog does. */
    @BeforeEach
    void folder() throws Exception {
        setFolder(Files.createTempDirectory(TestFramework.HOME.toPath(), "repos").toFile());
        run(() -> view.getModel().setShowFolders(false));
    }

    private static void setFolder(File folder) throws Exception {
        dir = folder;
        run(() -> ApplicationProfileDudemeister.instance().setLocalRepositoryPath(folder.getPath()));
        waitFor(() -> model.getRootNode().getFolder().getName().equals(folder.getName()));
    }

    private static void tab(int index) throws Exception {
        run(() -> find(RepositoryManager.instance(), JTabbedPane.class).get(0).setSelectedIndex(index));
    }

    private static RepositoryNode repo(FolderNode parent, String name) throws Exception {
        assertEquals(RepositorySourceModel.CreateRepositoryResult.Message.OK, model.createRepository(parent, name, false, model.loadConfigurationContent(null)).getMessage());
        waitFor(() -> model.findRepository(name, true) != null);
        return model.findRepository(name, true);
    }

    /** The newest showing dialog other than {@code not}. */
    private static JDialog top(Window not) throws Exception {
        JDialog[] top = new JDialog[1];
        waitFor(() -> {
            top[0] = null;
            List.of(Window.getWindows()).stream().filter(w -> w instanceof JDialog && w.isShowing() && w != not).forEach(w -> top[0] = (JDialog) w);
            return top[0] != null;
        });
        return top[0];
    }

    private static JDialog start(Runnable job) throws Exception {
        SwingUtilities.invokeLater(job);
        return top(null);
    }

    private static String text(JDialog d) throws Exception {
        return edt(() -> find(d, JOptionPane.class).get(0).getMessage().toString());
    }

    /** Answers an option pane: the input (if any), then OK / Yes. */
    private static void answer(JDialog d, String input) throws Exception {
        run(() -> {
            JOptionPane pane = find(d, JOptionPane.class).get(0);
            pane.setInputValue(input);
            pane.setValue(JOptionPane.OK_OPTION);
        });
    }

    private static void click(Container c, String text) {
        SwingUtilities.invokeLater(() -> find(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get().doClick());
    }

    private static void choose(JDialog chooser, File file) throws Exception {
        run(() -> {
            find(chooser, JFileChooser.class).get(0).setSelectedFile(file);
            find(chooser, JFileChooser.class).get(0).approveSelection();
        });
    }

    private static void select(TreePath path) throws Exception {
        run(() -> {
            JXTreeTable table = find(view, JXTreeTable.class).get(0);
            table.expandPath(path.getParentPath());
            table.getTreeSelectionModel().setSelectionPath(path);
        });
    }

    private static String configuration(RepositoryNode node) throws Exception {
        try (Connection c = ((MTLocalRepositoryConnection) node.getRepository()).getDataSource().getConnection();
                ResultSet rs = c.createStatement().executeQuery("SELECT CONFIGURATION FROM REPOSITORY")) {
            rs.next();
            return RepositoryConfigurationFactory.loadConfiguration(rs.getString(1)).getName();
        }
    }

    @Test
    void everyConfigurationGivesTheDemoConfigurationUpToTheLimit() throws Exception {
        File custom = new File(System.getProperty("2c8.appdata.settings"), "config/11111111-2222-3333-4444-555555555555.mtc");
        custom.getParentFile().mkdirs();
        Files.writeString(custom.toPath(), RepositoryConfigurationFactory.getStandardConfiguration().replace("\"Standard\"", "\"Custom\""));
        for (int i = 0; i < 3; i++) {
            JDialog d = start(view::createRepository);
            int choice = i;
            run(() -> {
                find(d, JTextField.class).get(0).setText("R" + choice);
                find(d, JComboBox.class).get(0).setSelectedIndex(choice);
            });
            click(d, LANG.getString("Ok"));
            waitFor(() -> model.findRepository("R" + choice, true) != null);
            assertEquals("Demo", configuration(model.findRepository("R" + choice, true)));
        }
        JDialog limit = start(view::createRepository);
        assertEquals(String.format(LANG.getString("RepositorySourceView.demo_license.message"), 3), text(limit));
        answer(limit, null);
    }

    @Test
    void emptyDuplicateIllegalAndExistingNamesAreRefused() throws Exception {
        repo(model.getRootNode(), "Taken");
        new File(dir, "Plain").mkdir();
        JDialog d = start(view::createRepository);
        for (String[] c : new String[][]{{"", "UIInputDialog.nameRequired"}, {"Taken", "galvovan.repository.viewer.duplicateRepository"},
                {"a?b", "galvovan.repository.viewer.repositoryWithIllegalCharacters"}, {"Plain", "galvovan.repository.viewer.repositoryFolderExists"}}) {
            run(() -> find(d, JTextField.class).get(0).setText(c[0]));
            click(d, LANG.getString("Ok"));
            JDialog message = top(d);
            assertEquals(LANG.getString(c[1]), text(message));
            answer(message, null);
            waitFor(d::isShowing);
        }
        click(d, LANG.getString("Cancel"));
        JDialog folder = start(view::createFolder);
        answer(folder, "Plain");
        assertEquals(LANG.getString("A_folder_with_that_name_already_exists"), text(top(folder)));
        answer(top(null), null);
    }

    @Test
    void foldersAreCreatedRenamedAndRemoved() throws Exception {
        run(view::toggleFolderView);
        answer(start(view::createFolder), "Projects");
        waitFor(() -> model.getRootNode().hasFolder("Projects"));
        FolderNode projects = model.getRootNode().getSubFolders().get(0);
        RepositoryNode inside = repo(projects, "Inside");
        select(projects.getPath());
        answer(start(view::renameFolder), "Archive");
        waitFor(() -> new File(dir, "Archive/Inside").isDirectory() && model.findRepository("Inside", true) != null
                && ((MTLocalRepositoryConnection) model.findRepository("Inside", true).getRepository()).getSettingsDirectory().isDirectory());
        FolderNode archive = model.getRootNode().getSubFolders().get(0);
        select(archive.getPath());
        JDialog refused = start(view::removeFolder);
        assertEquals(LANG.getString("The_folder_cannot_be_removed_while_it_contains_repositories."), text(refused));
        answer(refused, null);
        run(() -> model.removeRepositories(List.of(model.findRepository("Inside", true))));
        waitFor(() -> !archive.hasRepositories());
        select(archive.getPath());
        run(view::removeFolder);
        waitFor(() -> !new File(dir, "Archive").exists() && model.getRootNode().getSubFolders().isEmpty());
    }

    @Test
    void repositoriesAreRenamedMovedAndRemoved() throws Exception {
        RepositoryNode node = repo(model.getRootNode(), "First");
        run(view::toggleFolderView);
        answer(start(view::createFolder), "Target");
        waitFor(() -> model.getRootNode().hasFolder("Target"));
        select(node.getPath());
        answer(start(view::renameRepository), "Second");
        waitFor(() -> new File(dir, "Second").isDirectory());
        model.moveRepositories(List.of(node), model.getRootNode().getSubFolders().get(0));
        waitFor(() -> new File(dir, "Target/Second").isDirectory() && model.getRootNode().getSubFolders().get(0).hasRepository("Second"));
        select(node.getPath());
        answer(start(view::removeRepositories), null);
        waitFor(() -> !new File(dir, "Target/Second").exists() && model.getRepositoryCount() == 0);
    }

    @Test
    void sortTypeAheadFolderViewAndModelCount() throws Exception {
        for (String name : new String[]{"B", "A", "C"}) {
            repo(model.getRootNode(), name).getRepository().setIntegerProperty("modelCount", "BCA".indexOf(name));
        }
        run(() -> model.createFolder(model.getRootNode(), "F"));
        waitFor(() -> model.getRootNode().hasFolder("F"));
        repo(model.getRootNode().getSubFolders().get(0), "D");
        JXTreeTable table = edt(() -> find(view, JXTreeTable.class).get(0));
        JTableHeader header = table.getTableHeader();
        assertEquals(LANG.getString("Model_count"), model.getColumnName(2));
        assertEquals(2, model.getValueAt(model.findRepository("A", true), 2));
        run(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, header.getHeaderRect(2).x + 5, 5, 1, false)));
        assertEquals("BDCA", edt(() -> "" + table.getValueAt(0, 0) + table.getValueAt(1, 0) + table.getValueAt(2, 0) + table.getValueAt(3, 0)));
        run(() -> table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'c')));
        assertEquals("C", edt(() -> view.getSelection().getRepositories().get(0).getRepository().getName()));
        run(view::toggleFolderView);
        assertEquals(4, model.getChildCount(model.getRoot()));
        assertTrue(model.getChild(model.getRoot(), 0) instanceof FolderNode);
    }

    @Test
    void workspaceChosenInTheEditorOpensAndTheStartPageFollows() throws Exception {
        RepositoryNode node = repo(model.getRootNode(), "W");
        select(node.getPath());
        JDialog editor = start(view::editWorkspaces);
        click(editor, LANG.getString("WorkspaceEditor.newWorkspace"));
        answer(top(editor), "Second");
        JList<?> list = edt(() -> find(editor, JList.class).get(0));
        waitFor(() -> list.getModel().getSize() == 2 && list.getSelectedIndex() == 1);
        click(editor, LANG.getString("RepositoryActions.OPEN_REPOSITORY"));
        waitFor(() -> Application.getMainFrame() instanceof MainFrame);
        assertEquals("Second", ExtensionFramework.getStore().getCurrentWorkspace().getTitle());
        run(() -> Application.getMainFrame().dispatchEvent(new WindowEvent((Window) Application.getMainFrame(), WindowEvent.WINDOW_CLOSING)));
        StartPage start = edt(() -> find(RepositoryManager.instance(), StartPage.class).get(0));
        tab(0);
        waitFor(() -> links(start).contains("W"));
        run(() -> model.renameRepository(model.findRepository("W", true), "W2"));
        waitFor(() -> links(start).contains("W2"));
        run(() -> model.removeRepositories(List.of(model.findRepository("W2", true))));
        waitFor(() -> !links(start).contains("W2"));
        tab(1);
    }

    private static List<String> links(StartPage start) {
        return find(start, JButton.class).stream().map(AbstractButton::getText).toList();
    }

    @Test
    void createdFromAnExportFileWithItsModels() throws Exception {
        RepositoryNode source = repo(model.getRootNode(), "Source");
        source.getRepository().open();
        ExtensionFramework.getStore().getCurrentWorkspace().createModel(ExtensionFramework.getService(ModelExtension.class).getModelTypes().iterator().next(), "Flow");
        source.getRepository().close();
        File export = new File(TestFramework.HOME, "source.bmt");
        File bad = new File(TestFramework.HOME, "bad.bmt");
        Files.writeString(bad.toPath(), "no export");
        ExtensionFramework.getService(MTImportService.class).exportRepository(((MTLocalRepositoryConnection) source.getRepository()).getDataSource(), null, export);
        createFrom(bad);
        assertEquals(LANG.getString("galvovan.repository.viewer.validationError"), text(top(null)));
        answer(top(null), null);
        createFrom(export);
        waitFor(() -> model.findRepository("Copy", true) != null && model.findRepository("Copy", true).getRepository().getModelCount() == 1);
    }

    private static void createFrom(File file) throws Exception {
        JDialog d = start(view::createRepository);
        run(() -> find(d, JTextField.class).get(0).setText("Copy"));
        click(d, LANG.getString("NewRepositoryDialog.exportFile"));
        click(d, LANG.getString("Ok"));
        choose(top(d), file);
    }

    @Test
    void backupRestoreAndDemoRepository() throws Exception {
        RepositoryNode node = repo(model.getRootNode(), "Kept");
        File zip = new File(TestFramework.HOME, "backup.zip");
        select(node.getPath());
        choose(start(view::backupRepositories), zip);
        waitFor(() -> zip.length() > 0);
        run(() -> model.removeRepositories(List.of(node)));
        waitFor(() -> model.getRepositoryCount() == 0);
        choose(start(view::restoreRepositories), zip);
        waitFor(() -> model.findRepository("Kept", true) != null);
        String demo = LANG.getString("galvovan.repository.viewer.LocalRepositoryModel.demoCompany");
        run(view::restoreDemoRepository);
        waitFor(() -> model.findRepository(demo, true) != null);
        JDialog again = start(view::restoreDemoRepository);
        assertEquals(String.format(LANG.getString("LocalRepositorySourceView.restoreExists"), demo), text(again));
        answer(again, null);
    }

    private static JDialog menu(String text) throws Exception {
        JMenuBar bar = edt(RepositoryManager.instance()::getJMenuBar);
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (var c : bar.getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem item && text.equals(item.getText())) {
                    return start(item::doClick);
                }
            }
        }
        throw new AssertionError(text);
    }

    @Test
    void helpAndToolsMenus() throws Exception {
        JDialog about = menu(LANG.getString("galvovan.repository.viewer.menu.about"));
        assertTrue(edt(() -> find(about, JLabel.class).stream().anyMatch(l -> l.getText().equals(LANG.getString("RepositorySourceView.demo_license.title")))));
        run(about::dispose);
        JDialog licence = menu(LANG.getString("galvovan.repository.viewer.menu.licenseKey"));
        run(() -> find(licence, JTextField.class).get(0).setText("AAAA-BBBB-CCCC"));
        click(licence, LANG.getString("LicenseInfoDialog.activate"));
        assertEquals(LANG.getString("LicenseInfoDialog.invalidKey"), text(top(licence)));
        answer(top(licence), null);
        run(licence::dispose);
        assertTrue(ExtensionFramework.getService(Activation.class).isDemoLicense());
        JDialog shortcuts = menu(LANG.getString("ShortcutsDialog.title"));
        assertTrue(edt(() -> {
            TableModel rows = find(shortcuts, JTable.class).get(0).getModel();
            return IntStream.range(0, rows.getRowCount()).anyMatch(r -> "Ctrl+N".equals(rows.getValueAt(r, 1)));
        }));
        run(shortcuts::dispose);
        Logger.getLogger(LocalRepositoryIT.class.getName()).info("support-marker");
        JDialog support = menu(LANG.getString("repository.manager.help.menu.support"));
        assertTrue(edt(() -> find(support, JTextArea.class).get(0).getText().contains("support-marker")));
        run(support::dispose);
        File other = Files.createTempDirectory(TestFramework.HOME.toPath(), "other").toFile();
        JDialog settings = menu(LANG.getString("Settings..."));
        run(() -> find(settings, JTextField.class).get(0).setText(other.getPath()));
        click(settings, LANG.getString("Ok"));
        waitFor(() -> model.getRootNode().getFolder().getName().equals(other.getName()));
    }
}
