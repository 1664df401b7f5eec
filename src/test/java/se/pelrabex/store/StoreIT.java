/*
 * Integration tests for the model store on local repositories. makeRepository builds a repository
 * in a fresh temp folder and fills it through the global store's workspace. The tests reopen it
 * with open(), find models by title with model(), and check four things: that edits persist and
 * reach listeners, the version check and upgrade, workspace switching and deletion, a bundled demo
 * repository, and export files for the whole repository or one model. The store's current
 * repository and workspace exist only between a connection's open() and close(), so model() and
 * any workspace call must run inside that window.
 */
package se.pelrabex.store;

import static org.junit.jupiter.api.Assertions.*;

import galvovan.TestFramework;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.tools.file.FileUtil;

/** The store over local repositories: persistence, events, version check, export files. */
public class StoreIT {

    /** A new repository made as the repository manager makes one, holding a model of each type with two connected symbols. */
    public static File makeRepository(String name) throws Exception {
        // Called before any ExtensionFramework service lookup; the demo test does the same.
        TestFramework.start();
        // Each call gets a new temp parent, so two tests using the same name do not collide; the
        // export test also writes its .bmt files and restored repositories into this parent.
        File dir = Files.createTempDirectory("repos").resolve(name).toFile();
        dir.mkdirs();
        ExtensionFramework.getService(DataSourceFactory.class).createLocalDataSource(dir)
                .create(name, null, null, "user", "Ann", "Smith");
        MTLocalRepositoryConnection c = open(dir);
        // The workspace comes from the global store and is only set while the connection opened
        // just above is open.
        MTWorkspace ws = ExtensionFramework.getStore().getCurrentWorkspace();
        for (ModelType type : ExtensionFramework.getService(ModelExtension.class).getModelTypes()) {
            // The model's title is the type ID, which is why the tests later look up
            // "GENERAL_MODEL" and "CONCEPT_MODEL" by title.
            MTCompleteModel model = ws.createModel(type, type.getID());
            List<MTCompleteVertex> vertices = new ArrayList<>();
            // The symbol types are copied into a list so subList can take the first two in
            // iteration order; a family with fewer than two symbol types throws here.
            for (SymbolType st : new ArrayList<>(type.getFamily().getSymbolTypes()).subList(0, 2)) {
                MTCompleteSymbol s = ws.createSymbol(st.getVariants().get(0), UUID.randomUUID().toString());
                s.setTitle(st.getID());
                // The symbol is saved before it is placed in the model as a vertex.
                s.save();
                // x is 10 + 200 * index, so the first vertex sits at (10, 10) and the second at
                // (210, 10), each 100 by 50, side by side without overlap.
                vertices.add(model.addVertex(s, null, new Rectangle(10 + 200 * vertices.size(), 10, 100, 50)));
            }
            // Only the family's first edge type is used, and it links the first vertex to the
            // second with an empty list.
            model.addEdge(type.getFamily().getEdgeTypes().iterator().next(), vertices.get(0), vertices.get(1), List.of());
        }
        // Closing clears the store's current repository, so every caller gets a closed repository
        // and must open it again.
        c.close();
        return dir;
    }

    /**
     * A null first argument is passed as the tests always do. Tests that only need the data source
     * or the version check call connectToLocalRepository without this open().
     */
    public static MTLocalRepositoryConnection open(File dir) throws IOException {
        MTLocalRepositoryConnection c = ExtensionFramework.getService(MTConnectionFactory.class).connectToLocalRepository(null, dir);
        c.open();
        return c;
    }

    /**
     * Takes the first header whose title matches and loads the complete model. It throws
     * NoSuchElementException when no title matches, and it needs an open connection.
     */
    private static MTCompleteModel model(String title) {
        return ExtensionFramework.getStore().getCurrentWorkspace().findModelHeaders().stream()
                .filter(m -> m.getTitle().equals(title)).findFirst().orElseThrow().load();
    }

    @Test
    void changesPersistAcrossReopeningAndReachListeners() throws Exception {
        File dir = makeRepository("Persist");
        MTStore store = ExtensionFramework.getStore();
        List<String> events = new ArrayList<>();
        // Only the two model callbacks this test checks are overridden; each one appends a string
        // so the order of events can be asserted.
        MTModelStoreAdapter models = new MTModelStoreAdapter() {
            @Override
            public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
                events.add("model " + model.getTitle() + " " + event.getEventType());
            }

            @Override
            public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository) {
                events.add("created " + model.getTitle());
            }
        };
        MTSymbolStoreListener symbols = new MTSymbolStoreListener() {
            public void symbolAdded(MTSymbol s, MTWorkspace w, MTRepository r) { }
            public void symbolRemoved(MTSymbol s, MTWorkspace w, MTRepository r) { }
            public void revisionChanged(MTSymbol s, MTWorkspace w, MTRepository r) { }
            public void revisionCreated(MTSymbol s, Collection<MTModel> m, MTWorkspace w, MTRepository r) { }
            public void revisionLocked(MTSymbol s, MTWorkspace w, MTRepository r) { }
            // The symbol is loaded when the event arrives, so the entry records the title after
            // the rename, "Renamed".
            public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
                events.add("symbol " + symbol.load().getTitle());
            }
        };
        // Listeners are registered before open, yet the expected list has no entries from opening
        // or loading, only from the four edits below.
        store.getModelStore().addMTModelStoreListener(models);
        store.getSymbolStore().addMTSymbolStoreListener(symbols);
        MTLocalRepositoryConnection c = open(dir);
        try {
            MTCompleteModel model = model("GENERAL_MODEL");
            MTCompleteVertex vertex = model.getVertices().iterator().next();
            // Saving the new bounds should give the first "model GENERAL_MODEL CONTENT" entry, and
            // saving the edge title at 119 the second.
            vertex.setBounds(new Rectangle(300, 200, 80, 40));
            vertex.save();
            MTCompleteEdge edge = model.getEdges().iterator().next();
            edge.setTitle(store.getCurrentLanguage(), "next");
            edge.save();
            // Renaming and saving the symbol gives a symbol event only; no model event is expected
            // for it.
            vertex.getSymbol().setTitle("Renamed");
            vertex.getSymbol().save();
            store.getCurrentWorkspace().createModel(model.getType(), "Third");
        } finally {
            // Removal is in finally so these listeners, held by the shared global store, cannot
            // record events from later tests even when an edit throws.
            store.getModelStore().removeMTModelStoreListener(models);
            store.getSymbolStore().removeMTSymbolStoreListener(symbols);
            c.close();
        }
        String changed = "model GENERAL_MODEL " + ModelChangeEvent.CONTENT;
        // The comparison is exact, so any extra, missing or reordered event fails the test.
        assertEquals(List.of(changed, changed, "symbol Renamed", "created Third"), events);
        assertNull(store.getCurrentRepository());

        c = open(dir);
        try {
            // The test expects three models: the ones makeRepository made plus "Third".
            assertEquals(3, c.getModelCount());
            MTCompleteModel model = model("GENERAL_MODEL");
            // This takes the first vertex again and relies on iteration order staying the same
            // after reopening, so it finds the vertex whose bounds were changed.
            MTCompleteVertex vertex = model.getVertices().iterator().next();
            assertEquals(new Rectangle(300, 200, 80, 40), vertex.getBounds());
            assertEquals("Renamed", vertex.getSymbol().getTitle());
            assertEquals("next", model.getEdges().iterator().next().getTitle());
        } finally {
            c.close();
        }
    }

    @Test
    void connectionChecksTheVersionSwitchesWorkspacesAndDeletes() throws Exception {
        File dir = makeRepository("Versions");
        // The connection is not opened; the version check and upgrade below work without opening
        // it.
        MTLocalRepositoryConnection c = ExtensionFramework.getService(MTConnectionFactory.class).connectToLocalRepository(null, dir);
        assertTrue(c.isCurrentVersion());
        // Setting the databaseVersion property to 74 is enough to make the repository out of date,
        // and updateToCurrentVersion brings it back.
        c.setIntegerProperty("databaseVersion", 74);
        assertFalse(c.isCurrentVersion());
        c.updateToCurrentVersion();
        assertTrue(c.isCurrentVersion());

        // The VERSION column of the REPOSITORY table is written straight through JDBC. Unlike the
        // property, a value of 74 there makes the update fail with an IOException that names the
        // version.
        try (Connection db = c.getDataSource().getConnection()) {
            db.createStatement().execute("UPDATE REPOSITORY SET VERSION=74");
        }
        IOException ex = assertThrows(IOException.class, c::updateToCurrentVersion);
        assertTrue(ex.getMessage().contains("database version 74"), ex.getMessage());

        MTStore store = ExtensionFramework.getStore();
        // The connection is opened after the failed update, and the workspace is created in the
        // repository that open made current.
        c.open();
        c.setWorkspaceID(store.getCurrentRepository().createWorkspace("Second").getID());
        // Setting the ID alone does not change the store; updateWorkspace switches the current
        // workspace, and the new one has no models.
        c.updateWorkspace();
        assertEquals("Second", store.getCurrentWorkspace().getTitle());
        assertTrue(store.getCurrentWorkspace().findModelHeaders().isEmpty());
        // delete() answers true, removes the folder and clears the current repository without a
        // separate close().
        assertTrue(c.delete());
        assertFalse(dir.exists());
        assertNull(store.getCurrentRepository());
    }

    @Test
    void demoRepositoryOpens() throws Exception {
        TestFramework.start();
        File dir = Files.createTempDirectory("demo").toFile();
        // The zip is unpacked straight into the temp folder, so the repository files sit at its
        // root and open(dir) finds them.
        FileUtil.unpack(new ZipInputStream(getClass().getResourceAsStream("/demo/demo.zip")), dir);
        MTLocalRepositoryConnection c = open(dir);
        try {
            assertTrue(c.isCurrentVersion());
            // These counts match the demo's content: five vertices in "Order handling" and two
            // edges in "Business concepts".
            assertEquals(5, model("Order handling").getVertices().size());
            assertEquals(2, model("Business concepts").getEdges().size());
        } finally {
            c.close();
        }
    }

    @Test
    void exportFilesRestoreTheWholeRepositoryOrOneModel() throws Exception {
        File source = makeRepository("Source");
        MTImportService service = ExtensionFramework.getService(MTImportService.class);
        MTLocalRepositoryConnection c = ExtensionFramework.getService(MTConnectionFactory.class).connectToLocalRepository(null, source);
        File backup = new File(source.getParentFile(), "backup.bmt");
        File concepts = new File(source.getParentFile(), "concepts.bmt");
        // A null model list exports the whole repository; the connection does not need to be open
        // for this.
        service.exportRepository(c.getDataSource(), null, backup);
        // Opening is needed here only to find the concept model's ID by title for the single-model
        // export.
        c.open();
        long conceptId = model("CONCEPT_MODEL").getID();
        service.exportRepository(c.getDataSource(), List.of(conceptId), concepts);
        c.close();
        // The export header holds the source repository's name under "name".
        assertEquals("Source", service.readHeader(backup).getProperty("name"));

        for (File file : List.of(backup, concepts)) {
            File target = new File(source.getParentFile(), "From " + file.getName());
            target.mkdirs();
            ExtensionFramework.getService(DataSourceFactory.class).createLocalDataSource(target)
                    .create(target.getName(), service.readConfiguration(file), null, "user", "Ann", "Smith");
            MTLocalRepositoryConnection restored = ExtensionFramework.getService(MTConnectionFactory.class).connectToLocalRepository(null, target);
            service.importRepository(file, restored.getDataSource(), true);
            // The full backup restores both models from makeRepository; the single-model export
            // restores one.
            assertEquals(file == backup ? 2 : 1, restored.getModelCount());
            restored.open();
            try {
                // The restored repository takes the target folder's name, such as "From
                // backup.bmt", not "Source".
                assertEquals(target.getName(), ExtensionFramework.getStore().getCurrentRepository().getTitle());
                MTCompleteModel model = model("CONCEPT_MODEL");
                // Both restores keep the concept model as makeRepository built it: two vertices
                // and one edge.
                assertEquals(2, model.getVertices().size());
                assertEquals(1, model.getEdges().size());
            } finally {
                restored.close();
            }
        }
    }
}
