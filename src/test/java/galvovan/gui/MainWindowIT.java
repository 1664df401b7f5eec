/*
 * Drives the real main window on a local repository built from the bundled demo configuration. It
 * checks the sidebars, making and opening models, property and layer panels that follow the
 * selection, switching the content language, and keeping window size and sidebar width across a
 * close. The repository, store and a shell are set up once. window() reopens the workspace
 * whenever an earlier test closed it, so the tests do not depend on their order. Every touch of
 * Swing goes through edt, run or waitFor, which run code on the event thread and wait with time
 * limits, and find walks the component tree.
 */
package galvovan.gui;

import static org.junit.jupiter.api.Assertions.*;

import galvovan.Application;
import galvovan.TestFramework;
import galvovan.gui.objectinfo.ObjectInfoManager;
import galvovan.repository.manager.RepositoryManager;

import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.*;
import java.util.stream.IntStream;

import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.*;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.store.*;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.*;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;
import se.pelrabex.mt.ui.laf.rootpane.PelrabexRootPaneUI;
import se.pelrabex.mt.ui.navibar.*;

/** The main window on a new local repository (demo configuration: two languages, layers). */
class MainWindowIT {

    /**
     * Shared by all tests and set once in openRepository.
     */
    private static MTStore store;
    private static File dir;
    private static MTRepositoryConnection repository;

    @BeforeAll
    static void openRepository() throws Exception {
        TestFramework.start();
        ShellImpl shell = new ShellImpl();
        // A shell, and a document service that builds a Documents tree, are registered before the
        // workspace starts, which gives the Documents sidebar its content.
        ExtensionFramework.registerService(Shell.class.getName(), shell, null);
        ExtensionFramework.registerService(DocumentService.class.getName(), (DocumentService) Documents::new, null);
        dir = new File(TestFramework.HOME, "repositories/Main");
        dir.mkdirs();
        // The demo configuration is read as UTF-8 text and passed to create as the repository's
        // configuration, with the name Main.
        String xml = new String(MainWindowIT.class.getResourceAsStream("/demo/demo_rep_config.mtc").readAllBytes(), "UTF-8");
        ExtensionFramework.getService(DataSourceFactory.class).createLocalDataSource(dir).create("Main", xml, null, "user", "T", "U");
        // Kept in a field so window() can reopen the repository after the closing test.
        repository = ExtensionFramework.getService(MTConnectionFactory.class).connectToLocalRepository(shell, dir);
        repository.open();
        store = ExtensionFramework.getStore();
    }

    private static MainFrame window() throws Exception {
        // The check runs on the event thread; when the main frame is not showing, the repository
        // is reopened and startupWorkspace must report true within 30 seconds.
        if (!edt(() -> Application.getMainFrame() instanceof MainFrame)) {
            repository.open();
            assertTrue(Application.startupWorkspace(false, true).get(30, TimeUnit.SECONDS));
        }
        return (MainFrame) Application.getMainFrame();
    }

    private static BinderImpl binder() throws Exception {
        return (BinderImpl) window().getBinder();
    }

    @Test
    void opensIntoTheMainWindowWithSidebars() throws Exception {
        MainFrame frame = window();
        assertTrue(frame.getTitle().endsWith(" - Main"));
        assertFalse(RepositoryManager.instance().isVisible());
        assertSame(panel("Models"), find(frame, UINaviBar.class).get(0).getActiveNaviPanel());
        panel("Properties");
        panel("Layers");
        // The test polls until a panel titled Documents exists before it looks that panel up.
        waitFor(() -> IntStream.range(0, find(frame, UINaviBar.class).get(0).getNaviPanelCount())
                .anyMatch(i -> find(frame, UINaviBar.class).get(0).getNaviPanel(i).getTitle().equals("Documents")));
        JTree documents = find(panel("Documents").getContent(), JTree.class).get(0);
        // The first child of the document tree's root must be the Manual node that Documents adds.
        assertEquals("Manual", edt(() -> documents.getModel().getChild(documents.getModel().getRoot(), 0).toString()));
    }

    /** The documents that a document service plug-in provides. */
    private static final class Documents extends DefaultMutableTreeNode implements DocumentHierarchy {
        /**
         * The root is titled Handbook with a single child, Manual; since the service is registered
         * as Documents::new, each call builds a new tree.
         */
        Documents() {
            super("Handbook");
            add(new DefaultMutableTreeNode("Manual"));
        }
    }

    @Test
    void modelsSidebarCreatesListsAndOpens() throws Exception {
        BinderImpl binder = binder();
        Container models = panel("Models").getContent();
        // The click is queued with invokeLater, so the test thread does not wait on it, and the
        // dialog it opens is then polled for.
        SwingUtilities.invokeLater(() -> find(models, AbstractButton.class).get(0).doClick());
        waitFor(() -> dialog() != null);
        run(() -> {
            find(dialog(), JTextField.class).get(0).setText("Order process");
            // Typing a title into the dialog's first text field and pressing its default button
            // must make a model with that title the binder's active model.
            dialog().getRootPane().getDefaultButton().doClick();
        });
        waitFor(() -> binder.getActiveModel() != null && binder.getActiveModel().getModelData().getTitle().equals("Order process"));
        JList<?> list = find(models, JList.class).get(0);
        waitFor(() -> list.getModel().getSize() > 0);
        // Closing the page first means the next wait can only pass once the list's open action has
        // made a model active.
        run(() -> {
            binder.closeSelectedPage();
            list.setSelectedIndex(0);
            list.getActionMap().get("open").actionPerformed(null);
        });
        waitFor(() -> binder.getActiveModel() != null);
    }

    @Test
    void propertiesAndLayersFollowSelection() throws Exception {
        DefaultModelingModel model = openModelWithSymbol();
        // openModelWithSymbol makes sure the model holds at least one vertex.
        MTCompleteVertex vertex = model.getModelData().getVertices().iterator().next();
        JTable properties = find(ObjectInfoManager.instance().getPanel(), JTable.class).get(0);
        Container layers = panel("Layers").getContent();
        select(List.of(vertex));
        // Row 0, column 1 of the properties table shows the selected object's title, and the
        // model's title once the selection is empty.
        assertEquals("Order", edt(() -> properties.getValueAt(0, 1)));
        run(() -> model.setVertexTitle(vertex, "Order received"));
        assertEquals("Order received", edt(() -> properties.getValueAt(0, 1)));
        // The first layer button must be bold when its layer is the selected symbol's layer.
        assertTrue(edt(() -> find(layers, AbstractButton.class).get(0).getFont().isBold()), "the selected symbol's layer");
        select(List.of());
        assertEquals(model.getModelData().getTitle(), edt(() -> properties.getValueAt(0, 1)));
        AbstractButton background = edt(() -> find(layers, AbstractButton.class).get(0));
        // Setting the slider to 40 must give the layer an opacity of 0.4; clicking the first layer
        // button hides it, so no layers are visible, and the last click shows it again for later
        // tests.
        run(() -> find(layers, JSlider.class).get(0).setValue(40));
        run(background::doClick);
        assertTrue(model.getVisibleLayers().isEmpty());
        assertEquals(0.4f, vertex.getLayer().getOpacity(), 0.001f);
        run(background::doClick);
    }

    @Test
    void contentLanguageRelabelsPage() throws Exception {
        openModelWithSymbol();
        BinderImpl binder = binder();
        // The first combo box in the status bar selects the content language.
        JComboBox<?> languages = find(window().getStatusBar(), JComboBox.class).get(0);
        // A page painted after the switch to Svenska must differ from the English one, because the
        // symbol has a title in the second language; English is restored at the end.
        int[] english = picture(binder);
        run(() -> languages.setSelectedItem("Svenska"));
        assertEquals("Svenska", store.getCurrentLanguage().getTitle());
        assertFalse(Arrays.equals(english, picture(binder)), "Swedish titles painted");
        run(() -> languages.setSelectedItem("English"));
    }

    @Test
    void sizeAndDividerSurviveRestartClosingReturnsToManagerAndClosesTheRepository() throws Exception {
        MainFrame frame = window();
        UINaviBar bar = find(frame, UINaviBar.class).get(0);
        // The sidebar edge is dragged through the mouse capture panel on the layered pane, which
        // must contain the point at the bar's right edge.
        Component capture = find(frame.getLayeredPane(), PelrabexRootPaneUI.MouseCapturePanel.class).get(0);
        int width = edt(() -> {
            frame.setSize(1000, 700);
            frame.validate();
            int x = bar.getWidth();
            assertTrue(capture.contains(x, 300));
            // The drag presses at x, the bar's width, moves to x + 40 and releases at x + 60, so a
            // 200-pixel bar must come back as 260 wide.
            for (int[] e : new int[][]{{MouseEvent.MOUSE_PRESSED, x}, {MouseEvent.MOUSE_DRAGGED, x + 40}, {MouseEvent.MOUSE_RELEASED, x + 60}}) {
                capture.dispatchEvent(new MouseEvent(capture, e[0], 0, 0, e[1], 300, 1, false, MouseEvent.BUTTON1));
            }
            // Closing the window must hide it, show the Repository Manager, close the repository
            // and remove the database lock file.
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            return x + 60;
        });
        assertTrue(edt(() -> !frame.isVisible() && RepositoryManager.instance().isVisible()));
        assertFalse(repository.isOpen());
        assertFalse(new File(dir, "repository.lock.db").exists(), "the database is closed");
        run(() -> {
            // A new MainFrame, after initAppearance, must take back the 1000 × 700 size and the
            // dragged width; it is disposed without being shown.
            MainFrame next = new MainFrame(new ShellActions());
            next.initAppearance();
            assertEquals(new Dimension(1000, 700), next.getSize());
            assertEquals(width, find(next, UINaviBar.class).get(0).getPreferredSize().width);
            next.dispose();
        });
    }

    private static DefaultModelingModel openModelWithSymbol() throws Exception {
        BinderImpl binder = binder();
        // A model of the first type of the first model extension is made only when no page is
        // open, so tests share one model.
        if (binder.getActiveModel() == null) {
            Application.getShell().get().open(store.getCurrentWorkspace().createModel(
                    ExtensionFramework.getServices(ModelExtension.class).get(0).getModelTypes().iterator().next(), "Symbols"));
            waitFor(() -> binder.getActiveModel() != null);
        }
        DefaultModelingModel model = binder.getActiveModel();
        if (model.getModelData().getVertices().isEmpty()) {
            run(() -> {
                // The symbol is titled Order, and Beställning in the second current language; it
                // is saved before being placed at 40,40 with size 120 × 60.
                MTCompleteSymbol symbol = model.createSymbol(model.getSymbolTypes().get(0).getVariants().get(0), "Order");
                symbol.setTitle(List.copyOf(store.getCurrentLanguages()).get(1), "Beställning");
                symbol.save();
                model.addSymbol(symbol, true, new Rectangle(40, 40, 120, 60), model.getDefaultFont(), model.getDefaultFontColor());
            });
        }
        return model;
    }

    private static void select(List<MTCompleteVertex> vertices) throws Exception {
        DefaultSelection current = binder().getSelection();
        // A new DefaultSelection with the given vertices, on the same selection model and model,
        // replaces the current one; an empty list clears it.
        run(() -> current.getSelectionModel().setSelection(new DefaultSelection(current.getSelectionModel(),
                current.getModel(), false, null, vertices, List.of(), null, null)));
    }

    private static UINaviPanel panel(String title) throws Exception {
        UINaviBar bar = find(window(), UINaviBar.class).get(0);
        // get throws NoSuchElementException when no panel has the title.
        return edt(() -> IntStream.range(0, bar.getNaviPanelCount()).mapToObj(bar::getNaviPanel)
                .filter(p -> p.getTitle().equals(title)).findFirst().get());
    }

    private static int[] picture(Component c) throws Exception {
        return edt(() -> {
            // The component paints into a 400 × 300 RGB image off screen, and the whole pixel
            // array is returned for comparison.
            BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
            c.paint(image.getGraphics());
            return image.getRGB(0, 0, 400, 300, null, 0, 400);
        });
    }

    private static JDialog dialog() {
        // Returns the first visible JDialog among all windows, or null when none is showing.
        return (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isVisible()).findFirst().orElse(null);
    }

    /**
     * Depth-first, with each parent before its children and root itself included, so get(0) is the
     * first match in tree order.
     */
    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (Component c : root instanceof Container ? ((Container) root).getComponents() : new Component[0]) {
            found.addAll(find(c, type));
        }
        return found;
    }

    private interface Body {
        void run() throws Exception;
    }

    /**
     * Lets a void body that throws run through edt.
     */
    private static void run(Body body) throws Exception {
        edt(() -> {
            body.run();
            return null;
        });
    }

    /**
     * The body is queued on the event thread and the result is awaited for up to 30 seconds; an
     * exception in the body comes back from get wrapped, which fails the test.
     */
    private static <T> T edt(Callable<T> body) throws Exception {
        FutureTask<T> task = new FutureTask<>(body);
        SwingUtilities.invokeLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 20 seconds, and evaluates the condition on the event thread
        // each time.
        for (long end = System.currentTimeMillis() + 20_000; !edt(condition); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}
