/*
 * Wraps one workspace row and, through the shared Store, creates, lists and removes that
 * workspace's models and creates its symbols. Each change first writes rows with the store's
 * database helper. It then loads the object through the store, so the returned object is the
 * store's own. Model changes also touch the store. Each change ends by firing a listener event
 * that carries the loaded object.
 */
package se.pelrabex.store.impl;

import galvovan.ApplicationProfileDudemeister;
import java.util.List;
import java.util.UUID;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTQuery;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A workspace row; as the current workspace it creates and lists models and symbols.
 */
final class WorkspaceImpl implements MTWorkspace {

    private final Store store;
    private final long id;
    private final String title;
    private final boolean active;
    private final boolean locked;

    WorkspaceImpl(Store store, long id, String title, boolean active, boolean locked) {
        this.store = store;
        this.id = id;
        this.title = title;
        this.active = active;
        this.locked = locked;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public List<MTModelHeader> findModelHeaders() {
        // the models are made after the query: making one takes the store's lock, which must not wait for the database's
        return store.db().list("SELECT ID FROM MODELS WHERE WORKSPACE_ID=? ORDER BY TITLE", rs -> rs.getLong(1), id).stream()
                .map(modelId -> (MTModelHeader) store.model(modelId)).toList();
    }

    @Override
    public MTCompleteModel createModel(ModelType type, String title) {
        // insert answers the new row's generated id, which is then loaded through the store.
        long modelId = store.db().insert("INSERT INTO MODELS(WORKSPACE_ID, UUID, TYPE_ID, TITLE, MODIFIED) VALUES(?,?,?,?,CURRENT_TIMESTAMP)",
                id, UUID.randomUUID().toString(), type.getID(), title);
        ModelImpl model = store.model(modelId);
        store.touch();
        store.fireModel(l -> l.revisionCreated(model, this, store.getCurrentRepository()));
        return model;
    }

    @Override
    public void removeModel(MTModelHeader header) {
        // Loaded before the deletes, so its UUID and type are still at hand for the removal event
        // after its rows are gone.
        ModelImpl model = store.model(header.getID());
        // Edges, vertices and layers are deleted before the model row, so none of them is left
        // pointing at a missing model.
        store.db().update("DELETE FROM EDGES WHERE MODEL_ID=?", model.getID());
        store.db().update("DELETE FROM VERTICES WHERE MODEL_ID=?", model.getID());
        store.db().update("DELETE FROM LAYERS WHERE MODEL_ID=?", model.getID());
        store.db().update("DELETE FROM MODELS WHERE ID=?", model.getID());
        store.forget(model);
        store.touch();
        store.fireModel(l -> l.modelRemoved(model.getUUID(), model.getType(), this, store.getCurrentRepository()));
    }

    @Override
    public MTCompleteSymbol createSymbol(SymbolVariant variant, String uuid) {
        long symbolId = store.db().insert("INSERT INTO SYMBOLS(WORKSPACE_ID, UUID, TYPE_ID, VARIANT_ID) VALUES(?,?,?,?)",
                id, uuid, variant.getSymbolType().getID(), variant.getID());
        if (ApplicationProfileDudemeister.instance().isUseObjectIdentity()) {
            // object identity: every symbol gets a short identifier of its own
            store.db().update("UPDATE SYMBOLS SET PREFIX=? WHERE ID=?", "ID-" + symbolId, symbolId);
        }
        SymbolImpl symbol = store.symbol(symbolId);
        store.fireSymbol(l -> l.symbolAdded(symbol, this, store.getCurrentRepository()));
        return symbol;
    }

    @Override
    public MTQuery createQuery() {
        // Each call of the returned query makes a fresh QueryImpl on this store.
        return () -> new QueryImpl(store);
    }

    @Override
    public boolean equals(Object o) {
        // Equal only for the same id within the same Store instance; hashCode uses the id alone,
        // which agrees with that.
        return o instanceof WorkspaceImpl w && w.id == id && w.store == store;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return title;
    }
}
