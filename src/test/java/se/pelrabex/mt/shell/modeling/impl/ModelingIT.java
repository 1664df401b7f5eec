/*
 * Tests the modeling model and its page on a local repository created once in the test home. Setup
 * creates the data source, opens a connection to it and takes the framework store; before each
 * test a fresh model named M of the GENERAL_MODEL type is created in the current workspace and
 * wrapped in a modeling model whose rules, look-and-feels and drawable factories come from
 * framework services. Helpers add symbols and edges through that modeling model, build selections,
 * wait for queued saves and read or change the database with plain SQL. After each test the pages
 * made by page() are closed on the EDT and every wrapped model is disposed.
 */
package se.pelrabex.mt.shell.modeling.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEdit;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;

import galvovan.TestFramework;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdit;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.impl.decorators.PrefixDecorator;
import se.pelrabex.mt.shell.modeling.impl.edit.AddSymbolEdit;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;

/** The jobs of DefaultModelingModel and its page, on a local repository. */
class ModelingIT {

    /**
     * Replaced by each call of open(), since reopen closes the connection and opens a new one.
     */
    private static MTStore store;
    private static File dir;
    private static MTLocalRepositoryConnection connection;
    /**
     * Tests that reopen the repository replace it with a modeling model over the model as read
     * anew.
     */
    private DefaultModelingModel mm;
    /** What the test opened, closed after it so that it follows the store no longer. */
    private final List<DefaultModelingModel> opened = new ArrayList<>();
    private final List<ModelingPage> pages = new ArrayList<>();
    /**
     * Used for every symbol and edge label the tests create.
     */
    private final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

    @BeforeAll
    static void repository() throws Exception {
        TestFramework.start();
        dir = new File(TestFramework.HOME, "Modeling");
        dir.mkdirs();
        // The fourth argument, tester, is the user name the lock test later finds in LOCKED_BY.
        ExtensionFramework.getService(DataSourceFactory.class).createLocalDataSource(dir)
                .create("Modeling", null, null, "tester", "Test", "Er");
        open();
    }

    private static void open() throws Exception {
        connection = ExtensionFramework.getService(MTConnectionFactory.class).connectToLocalRepository(null, dir);
        connection.open();
        // Read after the connection is open, and again on each reopen.
        store = ExtensionFramework.getStore();
    }

    @BeforeEach
    void model() {
        mm = modeling(store.getCurrentWorkspace().createModel(modelType("GENERAL_MODEL"), "M").load());
    }

    @AfterEach
    void close() throws Exception {
        // Pages are closed on the EDT, before the models they show are disposed.
        SwingUtilities.invokeAndWait(() -> pages.forEach(ModelingPage::close));
        opened.forEach(DefaultModelingModel::dispose);
    }

    /**
     * Each modeling model made here is recorded, so the after-each step disposes the reopened ones
     * too.
     */
    private DefaultModelingModel modeling(MTCompleteModel model) {
        DefaultModelingModel m = new DefaultModelingModel(store, model,
                ExtensionFramework.getServices(ModelExtension.class), new ShellImpl());
        m.setModelingRules(ExtensionFramework.getServices(ModelingRules.class));
        m.setModelingLookAndFeels(ExtensionFramework.getServices(ModelingLookAndFeel.class));
        m.setDrawableFactories(ExtensionFramework.getServices(DrawableFactory.class));
        opened.add(m);
        return m;
    }

    /**
     * The first model type with that id across all model extensions; get() throws when none has
     * it.
     */
    private static ModelType modelType(String id) {
        return ExtensionFramework.getServices(ModelExtension.class).stream().flatMap(e -> e.getModelTypes().stream())
                .filter(t -> t.getID().equals(id)).findFirst().get();
    }

    /**
     * Searches the symbol types of every model type's family and returns the first variant of the
     * first type with that id.
     */
    private static SymbolVariant variant(String id) {
        return ExtensionFramework.getServices(ModelExtension.class).stream().flatMap(e -> e.getModelTypes().stream())
                .flatMap(t -> t.getFamily().getSymbolTypes().stream()).filter(t -> t.getID().equals(id)).findFirst()
                .get().getVariants().get(0);
    }

    private EdgeType flow() {
        return mm.getEdgeTypes().get(0);
    }

    private static EdgeRouter router() {
        return ExtensionFramework.getServices(EdgeRouter.class).get(0);
    }

    /**
     * The symbol's title is the type id in lower case, for example ACTIVITY gives activity, and it
     * is placed at x, y with size 100 by 50. The returned edit is cast to reach the vertex it
     * added.
     */
    private MTCompleteVertex add(String type, int x, int y) throws Exception {
        MTCompleteSymbol s = mm.createSymbol(variant(type), type.toLowerCase());
        return ((AddSymbolEdit) mm.addSymbol(s, true, new Rectangle(x, y, 100, 50), font, Color.BLACK)).getVertex();
    }

    /**
     * The new edge is looked up by its two ends, so with several edges from a to b it returns the
     * first found.
     */
    private MTCompleteEdge connect(MTCompleteVertex a, MTCompleteVertex b) {
        mm.createEdge(flow(), router(), a, b, List.of(new Point(0, 0), new Point(1, 1)), "", font, Color.BLACK);
        return mm.getModelData().getEdges().stream().filter(e -> e.getFrom().equals(a) && e.getTo().equals(b))
                .findFirst().get();
    }

    /**
     * The first vertex in the list becomes the lead one, and there is none when the list is empty.
     */
    private DefaultSelection selection(boolean labels, List<MTCompleteVertex> vs, List<MTCompleteEdge> es) {
        return new DefaultSelection(null, mm.getModelData(), labels, vs.isEmpty() ? null : vs.get(0), vs, es, null, null);
    }

    /** Waits until the queued saves have reached the database. */
    private static void flush() throws Exception {
        // An MTEdit is given as a lambda here, so counting down is the whole edit; the test fails
        // if it has not run within 10 seconds.
        CountDownLatch done = new CountDownLatch(1);
        store.queueEdits(new LinkedHashSet<MTEdit>(List.of(done::countDown)));
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Opens its own connection on the same folder for each call. For a query it returns the first
     * column of the first row; for a statement without a result set it returns null.
     */
    private static String sql(String sql) throws Exception {
        LocalDataSource source = ExtensionFramework.getService(DataSourceFactory.class).createLocalDataSource(dir);
        try (Connection c = source.getConnection(); Statement st = c.createStatement()) {
            if (!st.execute(sql)) {
                return null;
            }
            ResultSet rs = st.getResultSet();
            rs.next();
            return rs.getString(1);
        }
    }

    /** Closes and reopens the repository; the model as read anew from it. */
    private MTCompleteModel reopen() throws Exception {
        // The UUID is read before closing so the model can be found again by it, and the saves are
        // flushed so that they are in the database when the connection closes.
        String uuid = mm.getModelData().getUUID();
        flush();
        connection.close();
        open();
        return store.getCurrentWorkspace().findModelHeaders().stream().filter(h -> h.getUUID().equals(uuid))
                .findFirst().get().load();
    }

    @Test
    void addSymbolPlacesAVertexAndRefusesForeignTypes() throws Exception {
        MTCompleteVertex v = add("ACTIVITY", 10, 10);
        assertTrue(mm.getVisibleVertices().contains(v));
        assertEquals(new Rectangle(10, 10, 100, 50), v.getBounds());
        // A CONCEPT symbol does not belong to this model type and is refused.
        assertThrows(ValidationException.class, () -> add("CONCEPT", 10, 100));
    }

    @Test
    void addOutputPlacesAJoinedSymbol() throws Exception {
        MTCompleteVertex source = add("EVENT", 10, 10);
        UndoableEdit[] edits = mm.addOutput(source, mm.createSymbol(variant("ACTIVITY"), "out"), true, font,
                Color.BLACK, new Rectangle(300, 10, 100, 50), false, router(), flow(), false, 0, Math.PI);
        // One edit adds the symbol and one the edge from the source to it.
        assertEquals(2, edits.length);
        MTCompleteEdge e = mm.getModelData().getEdges().iterator().next();
        assertEquals(source, e.getFrom());
        assertEquals("out", e.getTo().getSymbol().getTitle());
    }

    @Test
    void createEdgeFollowsTheRules() throws Exception {
        MTCompleteVertex a = add("EVENT", 10, 10);
        MTCompleteVertex b = add("ACTIVITY", 300, 10);
        MTCompleteVertex text = add("TEXT", 300, 200);
        assertEquals(b, connect(a, b).getTo());
        // A flow cannot end at a TEXT symbol or return to its own start, so only the first edge
        // remains.
        assertFalse(mm.canCreateEdge(flow(), a, text, List.of()).isOk());
        assertThrows(ValidationException.class, () -> connect(a, text));
        assertThrows(ValidationException.class, () -> connect(a, a));
        assertEquals(1, mm.getModelData().getEdges().size());
    }

    @Test
    void insertPatternFillsTheGapWithJoinedActivities() throws Exception {
        MTCompleteVertex a = add("EVENT", 0, 0);
        MTCompleteVertex b = add("EVENT", 500, 0);
        assertTrue(mm.hasPattern(a, b));
        List<UndoableEdit> edits = mm.addPattern(a, b, router());
        long activities = mm.getVertices().stream().filter(v -> v.getType().getID().equals("ACTIVITY")).count();
        assertTrue(activities >= 1);
        // With n activities put between the two events there are n + 1 edges chaining them and 2n
        // + 1 edits, n symbols plus n + 1 edges; for n = 1 that is 2 edges and 3 edits.
        assertEquals(activities + 1, mm.getModelData().getEdges().size());
        assertEquals(2 * activities + 1, edits.size());
    }

    @Test
    void deleteRemovesAttachedEdgesAndUndoRestoresTheSameObjects() throws Exception {
        MTCompleteVertex a = add("EVENT", 0, 0);
        MTCompleteVertex b = add("ACTIVITY", 300, 0);
        MTCompleteEdge e = connect(a, b);
        // Removing b takes its edge along; undo brings back the same vertex and edge objects, with
        // the edge still ending at b.
        UndoableEdit remove = mm.remove(List.of(b), List.of());
        assertEquals(List.of(a), new ArrayList<>(mm.getVertices()));
        assertTrue(mm.getModelData().getEdges().isEmpty());
        remove.undo();
        assertTrue(mm.getVertices().contains(b));
        assertTrue(mm.getModelData().getEdges().contains(e));
        assertEquals(b, e.getTo());
    }

    @Test
    void copyKeepsTheSymbolAndDeepCopyMakesANewOne() throws Exception {
        MTCompleteVertex a = add("ACTIVITY", 0, 0);
        // The plain copy shares the original symbol, while the copy using symbols makes a new
        // symbol with the same title; each is found in the area around its offset.
        mm.copySubmodel(List.of(a), List.of(), new Point(0, 200));
        mm.copySubmodelUsingSymbols(List.of(a), List.of(), new Point(0, 400));
        MTCompleteVertex copy = mm.getVertices(new Rectangle(0, 190, 200, 100), false).iterator().next();
        MTCompleteVertex deep = mm.getVertices(new Rectangle(0, 390, 200, 100), false).iterator().next();
        assertEquals(a.getSymbol(), copy.getSymbol());
        assertNotEquals(a.getSymbol(), deep.getSymbol());
        assertEquals("activity", deep.getSymbol().getTitle());
    }

    @Test
    void moveTakesTheEdgesAlongAndUndoPutsItBack() throws Exception {
        MTCompleteVertex a = add("EVENT", 0, 0);
        MTCompleteVertex b = add("ACTIVITY", 300, 0);
        MTCompleteEdge e = connect(a, b);
        mm.startMove(selection(false, List.of(b), List.of()), false, false);
        // Offsets are counted from where the move started, so b goes from (300, 0) to (300, 200)
        // and the edge's last control point must lie inside its new bounds.
        mm.move(new Point(0, 200), false, false);
        UndoableEdit move = mm.finishMove();
        assertEquals(new Point(300, 200), b.getBounds().getLocation());
        List<Point> points = e.getPath().getControlPoints();
        assertTrue(b.getBounds().contains(points.get(points.size() - 1)), points.toString());
        move.undo();
        assertEquals(new Point(300, 0), b.getBounds().getLocation());
    }

    @Test
    void resizeByTheSouthEastHandle() throws Exception {
        MTCompleteVertex a = add("ACTIVITY", 0, 0);
        mm.startResize(selection(false, List.of(a), List.of()), ModelingModel.Direction.SOUTH_EAST, false, false);
        // Dragging the south-east handle by (40, 30) keeps the origin and grows 100 by 50 to 140
        // by 80.
        mm.resize(new Point(40, 30), false);
        mm.finishResize();
        assertEquals(new Rectangle(0, 0, 140, 80), a.getBounds());
    }

    @Test
    void alignToTheLeadAndToTheGrid() throws Exception {
        MTCompleteVertex a = add("ACTIVITY", 0, 13);
        MTCompleteVertex b = add("ACTIVITY", 300, 47);
        // Top alignment follows the lead vertex a at y 13, so b moves from y 47 to 13.
        mm.alignVertices(selection(false, List.of(a, b), List.of()), ModelingModel.AlignType.ALIGN_TOP);
        assertEquals(13, b.getBounds().y);
        // The grid is switched on only for the snap and switched off in finally, so later tests
        // place vertices without it.
        Grid.instance().setOn(true);
        try {
            mm.setAlignToGrid(selection(false, List.of(a, b), List.of()));
        } finally {
            Grid.instance().setOn(false);
        }
        assertEquals(0, b.getBounds().y % Grid.instance().getSize());
    }

    @Test
    void defaultSizeAndZOrder() throws Exception {
        MTCompleteVertex a = add("EVENT", 0, 0);
        MTCompleteVertex b = add("EVENT", 20, 20);
        mm.setDefaultSize(selection(false, List.of(a), List.of()));
        assertEquals(variant("EVENT").getDefaultSize(), a.getBounds().getSize());
        // The vertex added later is above; OUTERMOST then puts a above b.
        assertTrue(a.getZOrder() < b.getZOrder());
        mm.moveOnDepth(a, ModelingModel.DepthPosition.OUTERMOST);
        assertTrue(a.getZOrder() > b.getZOrder());
    }

    @Test
    void vertexFormattingIsUndone() throws Exception {
        MTCompleteVertex a = add("ACTIVITY", 0, 0);
        // Only the border edit is kept, so undoing it reverts the border colour and leaves the
        // font and label colour as set.
        UndoableEdit border = mm.setVertexBorder(List.of(a), new BasicStroke(3f), Color.RED);
        mm.setVertexLabelFont(List.of(a), font.deriveFont(Font.BOLD, 14f));
        mm.setVertexLabelColor(List.of(a), Color.BLUE);
        assertEquals(3f, a.getBorderStroke().getLineWidth());
        assertEquals(Color.RED, a.getBorderColor());
        assertEquals(14, a.getLabelFont().getSize());
        assertEquals(Color.BLUE, a.getLabelColor());
        border.undo();
        assertNotEquals(Color.RED, a.getBorderColor());
    }

    @Test
    void edgeFormattingAndMixedLabelRotationUndo() throws Exception {
        MTCompleteVertex a = add("EVENT", 0, 0);
        MTCompleteVertex b = add("ACTIVITY", 300, 0);
        MTCompleteEdge e1 = connect(a, b);
        MTCompleteEdge e2 = connect(b, a);
        mm.setEdgeStroke(List.of(e1), new BasicStroke(2f), Color.GREEN);
        mm.setHideArrow(List.of(e1), true);
        assertEquals(Color.GREEN, e1.getStrokeColor());
        assertTrue(e1.isHideArrows());
        // The first toggle puts e1's label along the line; toggling both then leaves both along
        // the line, and undo gives each its own earlier state, e1 along and e2 not.
        mm.toggleEdgeLabelRotation(List.of(e1));
        UndoableEdit rotation = mm.toggleEdgeLabelRotation(List.of(e1, e2));
        assertTrue(e2.isLabelAlongLine());
        rotation.undo();
        assertTrue(e1.isLabelAlongLine(), "undo keeps what was along the line before");
        assertFalse(e2.isLabelAlongLine());
        // Reversing swaps the ends, so the edge from a to b now starts at b.
        mm.reverseDirection(selection(false, List.of(), List.of(e1)));
        assertEquals(b, e1.getFrom());
    }

    @Test
    void titlesAndCentredLabelBoundsPerLanguage() throws Exception {
        MTLanguage english = store.getCurrentLanguage();
        MTLanguage swedish = store.getCurrentRepository().createLanguage("Svenska");
        MTCompleteVertex a = add("ACTIVITY", 0, 0);
        mm.setVertexTitle(a, english, "Order");
        mm.setVertexTitle(a, swedish, "Beställning");
        assertEquals("Order", a.getSymbol().getRawTitle(english));
        assertEquals("Beställning", a.getSymbol().getRawTitle(swedish));
        // Centring is turned off so the explicit label bounds for each language stick; turning it
        // on and undoing must bring back both rectangles.
        mm.setCenterLabels(List.of(a), false);
        a.setLabelBounds(english, new Rectangle(0, 60, 50, 10));
        a.setLabelBounds(swedish, new Rectangle(0, 80, 70, 10));
        mm.setCenterLabels(List.of(a), true).undo();
        assertEquals(new Rectangle(0, 60, 50, 10), a.getLabelBounds(english));
        assertEquals(new Rectangle(0, 80, 70, 10), a.getLabelBounds(swedish));
    }

    @Test
    void changeSymbolTypeFollowsTheRules() throws Exception {
        MTCompleteVertex a = add("EVENT", 0, 0);
        MTCompleteVertex b = add("ACTIVITY", 300, 0);
        connect(a, b);
        // An EVENT with an outgoing flow may become a DECISION, but not a TEXT: that change is
        // refused with a message and the type stays DECISION.
        assertTrue(mm.setSymbolType(List.of(a), variant("DECISION")).result().isOk());
        assertEquals("DECISION", a.getType().getID());
        ModelingModel.SymbolTypeChangeResult refused = mm.setSymbolType(List.of(a), variant("TEXT"));
        assertFalse(refused.result().isOk());
        assertFalse(refused.result().getFailMessage().isEmpty());
        assertEquals("DECISION", a.getType().getID());
    }

    @Test
    void replaceSymbol() throws Exception {
        MTCompleteVertex a = add("ACTIVITY", 0, 0);
        MTCompleteVertex b = add("ACTIVITY", 300, 0);
        MTCompleteSymbol old = a.getSymbol();
        UndoableEdit replace = mm.replaceSymbol(a, b.getSymbol());
        assertEquals(b.getSymbol(), a.getSymbol());
        replace.undo();
        assertEquals(old, a.getSymbol());
    }

    @Test
    void layersHideFadeAndHoldVertices() throws Exception {
        MTCompleteVertex a = add("ACTIVITY", 0, 0);
        mm.addLayerType(new ModelingPage.PageLayerType("Notes", 5));
        MTLayerType notes = mm.getModelData().getLayerTypes().stream().filter(t -> t.getTitle().equals("Notes"))
                .findFirst().get();
        // Moving the vertex to the new layer type is checked before the visible vertices are
        // awaited.
        mm.moveToLayer(List.of(a), notes);
        assertEquals(notes, a.getLayer().getLayerType());
        await(() -> mm.getVisibleVertices().contains(a));
        mm.setLayerTypeOpacity(notes, 0.5f);
        assertEquals(0.5f, a.getLayer().getOpacity());
        // Showing every layer type except Notes must hide the vertex and send a change event to
        // the listener.
        List<MTLayerType> shown = new ArrayList<>(mm.getLayerTypes());
        shown.remove(notes);
        List<ModelingModelEvent> events = new CopyOnWriteArrayList<>();
        mm.addModelingModelListener(new ModelingModelListener() {
            public void modelChanged(ModelingModelEvent e) {
                events.add(e);
            }

            public void modelLoaded(ModelingModelEvent e) {
            }

            public void languageChanged(ModelingModelEvent e) {
            }

            public void symbolTypesChanged(ModelingModelEvent e) {
            }

            public void edgeTypesChanged(ModelingModelEvent e) {
            }
        });
        mm.setVisibleLayerTypes(shown);
        assertFalse(mm.getVisibleVertices().contains(a));
        assertTrue(events.stream().anyMatch(e -> e.getType() == 6), "a layer visibility change");
    }

    @Test
    void lockIsTakenAndReleasedAndEditsAreRefusedWithoutWritePermission() throws Exception {
        MTCompleteVertex a = add("ACTIVITY", 0, 0);
        // Taking the lock as the current user is stored in the database, where LOCKED_BY then
        // holds tester.
        assertTrue(mm.getLockState().acquire(store.getCurrentUser()));
        assertTrue(mm.getLockState().isLocked());
        String lockedBy = "SELECT LOCKED_BY FROM MODELS WHERE ID=" + mm.getModelData().getID();
        assertEquals("tester", sql(lockedBy));
        SwingUtilities.invokeAndWait(page()::releaseLock);
        assertFalse(mm.getLockState().isLocked());
        // The release reaches the database later, so the column is polled until it is null.
        await(() -> sql(lockedBy) == null);
        // Another owner is written to the database and the model is read anew, so the lock can no
        // longer be taken.
        sql("UPDATE MODELS SET LOCKED_BY='someone else' WHERE ID=" + mm.getModelData().getID());
        mm = modeling(reopen());
        MTCompleteVertex v = mm.getVertices().iterator().next();
        assertFalse(mm.getLockState().acquire(store.getCurrentUser()));
        mm.startMove(selection(false, List.of(v), List.of()), false, false);
        mm.move(new Point(50, 50), false, false);
        // Without the lock the move yields no edit and leaves the bounds as they were; the page
        // refuses the removal and shows the read-only status.
        assertNull(mm.finishMove());
        assertEquals(a.getBounds(), v.getBounds());
        ModelingPage page = page();
        assertFalse(page.edit(() -> mm.remove(List.of(v), List.of())));
        assertEquals(ModelingPage.text("ModelingPage.readOnly"), page.status.getText());
        assertTrue(mm.getVertices().contains(v));
        // The lock owner is cleared again in the database.
        sql("UPDATE MODELS SET LOCKED_BY=NULL WHERE ID=" + mm.getModelData().getID());
    }

    /**
     * Tries up to 200 times, 50 ms apart, about 10 seconds, then asserts once more, so a condition
     * still false fails here.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    void changesFromElsewhereReloadTheModel() throws Exception {
        // The layer type is added on the model data directly, not through the modeling model,
        // which must still pick up the change.
        mm.getModelData().addLayerType(new ModelingPage.PageLayerType("Elsewhere", 6));
        await(() -> mm.getLayerTypes().stream().anyMatch(t -> t.getTitle().equals("Elsewhere")));
    }

    @Test
    void undoAndRedoChainsSurviveReopening() throws Exception {
        MTCompleteVertex a = add("EVENT", 0, 0);
        MTCompleteVertex b = add("ACTIVITY", 300, 0);
        connect(a, b);
        mm.startMove(selection(false, List.of(b), List.of()), false, false);
        mm.move(new Point(0, 100), false, false);
        UndoableEdit move = mm.finishMove();
        UndoableEdit remove = mm.remove(List.of(b), List.of());
        remove.undo();
        move.undo();
        move.redo();
        remove.redo();
        remove.undo();
        // After the chain the move stands and the removal is undone, so the stored model has both
        // vertices, the edge and b at (300, 100, 100, 50).
        MTCompleteModel reopened = reopen();
        assertEquals(2, reopened.getVertices().size());
        assertEquals(1, reopened.getEdges().size());
        assertTrue(reopened.getVertices().stream().anyMatch(v -> v.getBounds().equals(new Rectangle(300, 100, 100, 50))));
    }

    private ModelingPage page() throws Exception {
        // The page is built on the EDT and handed out through a one-element array, since the
        // lambda cannot assign a local variable.
        ModelingPage[] page = new ModelingPage[1];
        SwingUtilities.invokeAndWait(() -> page[0] = new ModelingPage(mm));
        pages.add(page[0]);
        return page[0];
    }

    /** Presses the left button at one point, drags to the other and releases it there, on the EDT. */
    private static void drag(JComponent c, int x, int y, int toX, int toY) throws Exception {
        // Sends press, a drag to the midpoint, a drag to the end and release, all with the left
        // button; from (100, 100) to (100, 250) the midpoint is (100, 175).
        SwingUtilities.invokeAndWait(() -> {
            int[][] steps = {{MouseEvent.MOUSE_PRESSED, x, y}, {MouseEvent.MOUSE_DRAGGED, (x + toX) / 2, (y + toY) / 2},
                {MouseEvent.MOUSE_DRAGGED, toX, toY}, {MouseEvent.MOUSE_RELEASED, toX, toY}};
            for (int[] s : steps) {
                c.dispatchEvent(new MouseEvent(c, s[0], System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                        s[1], s[2], 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    @Test
    void pagePlacesConnectsMovesAndResizesWithTheMouse() throws Exception {
        ModelingPage page = page();
        SymbolType activity = mm.getSymbolTypes().stream().filter(t -> t.getID().equals("ACTIVITY")).findFirst().get();
        page.setTool(activity);
        // A press and release at one point places the symbol centred there, as the later check of
        // the centre after a 150-pixel drag shows.
        drag(page.canvas, 100, 100, 100, 100);
        page.setTool(activity);
        drag(page.canvas, 400, 100, 400, 100);
        page.setTool(flow());
        // With the flow tool a drag from one activity to the other joins them with one edge.
        drag(page.canvas, 100, 100, 400, 100);
        assertEquals(1, mm.getModelData().getEdges().size());
        MTCompleteVertex v = mm.getVertex(new Point(100, 100), false, List.of());
        drag(page.canvas, 100, 100, 100, 250);
        assertEquals(new Point(100, 250), new Point((int) v.getBounds().getCenterX(), (int) v.getBounds().getCenterY()));
        Rectangle b = v.getBounds();
        // Dragging the bottom-right corner by (40, 20) resizes the vertex, and one undo restores
        // the bounds it had before that resize.
        drag(page.canvas, b.x + b.width, b.y + b.height, b.x + b.width + 40, b.y + b.height + 20);
        assertEquals(new Rectangle(b.x, b.y, b.width + 40, b.height + 20), v.getBounds());
        SwingUtilities.invokeAndWait(page::undo);
        assertEquals(b, v.getBounds());
    }

    @Test
    void breakdownCreatesAndRemembersASubModel() throws Exception {
        MTCompleteVertex a = add("ACTIVITY", 0, 0);
        ModelingPage page = page();
        // The breakdown creates a sub-model whose UUID the symbol keeps and whose title is the
        // symbol's, activity.
        SwingUtilities.invokeAndWait(() -> page.breakdown(a));
        String uuid = a.getSymbol().getBreakdownUUIDs().iterator().next();
        MTModelHeader sub = store.getCurrentWorkspace().findModelHeaders().stream()
                .filter(h -> h.getUUID().equals(uuid)).findFirst().get();
        assertEquals("activity", sub.getTitle());
    }

    @Test
    void prefixIsDecoratedAndEveryExportIsAPicture() throws Exception {
        MTCompleteVertex a = add("ACTIVITY", 40, 40);
        // The prefix is written straight into the database, so the repository is reopened to load
        // it.
        sql("UPDATE SYMBOLS SET PREFIX='P-7' WHERE ID=" + a.getSymbolID());
        mm = modeling(reopen());
        MTCompleteVertex v = mm.getVertices().iterator().next();
        PrefixDecorator prefix = new PrefixDecorator();
        assertEquals("P-7", prefix.getDrawable(v).getText(1, store.getCurrentLanguage()));
        // The decorator is registered so that every export draws the prefix.
        ServiceRegistration<?> decorator = ExtensionFramework.registerService(ModelDecorator.class.getName(), prefix, null);
        ModelingPage page = page();
        for (ModelImageExporter exporter : ExtensionFramework.getServices(ModelImageExporter.class)) {
            File file = new File(TestFramework.HOME, "model." + exporter.getExtension());
            page.export(exporter, file);
            byte[] bytes = Files.readAllBytes(file.toPath());
            switch (exporter.getName()) {
                case "PNG":
                    BufferedImage image = ImageIO.read(file);
                    Rectangle box = prefix.getDrawable(v).getShape(0, v.getBounds()).getBounds();
                    // The prefix box is moved into image coordinates by subtracting the origin of
                    // the rendered area; the pixel just inside its left edge, at its vertical
                    // centre, must not be white.
                    box.translate(-ModelRenderer.area(mm).x, -ModelRenderer.area(mm).y);
                    assertNotEquals(Color.WHITE.getRGB(), image.getRGB(box.x + 1, (int) box.getCenterY()), "prefix box");
                    break;
                case "SVG":
                    assertNotNull(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
                    break;
                case "EPS":
                    assertTrue(new String(bytes, 0, 10).startsWith("%!PS-Adobe"));
                    break;
                default:
                    // Any other exporter is checked for the EMF signature at byte 40.
                    assertEquals(" EMF", new String(bytes, 40, 4));
            }
        }
        decorator.unregister();
    }
}
