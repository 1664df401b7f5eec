/*
 * Holds one MODELS row. The constructor reads the header columns at once, and load reads the layer
 * types, vertices and edges a single time into lists that later edits keep in step with the
 * database. Each add, remove or restore method calls load first and then writes through the
 * store's Db and updates the matching list. Most of them then fire an event through changed, which
 * also touches the store. This class also decides which layer a vertex belongs to, and reads
 * LOCKED_BY to decide whether the current user may edit.
 */
package se.pelrabex.store.impl;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A model row; its contents (vertices, edges, layer types) are read on the first {@link #load()}.
 */
final class ModelImpl implements MTCompleteModel {

    final Store store;
    private final long id;
    private final String uuid;
    private final String typeId;
    private String title;
    private String prefix;
    private String lockedBy;
    private boolean loaded;
    private final List<VertexImpl> vertices = new ArrayList<>();
    private final List<EdgeImpl> edges = new ArrayList<>();
    private final List<LayerTypeImpl> layerTypes = new ArrayList<>();
    /**
     * The background has id -1 and the lowest possible z-order and has no LAYERS row.
     */
    final LayerTypeImpl background = new LayerTypeImpl(this, -1, "Background", Integer.MIN_VALUE, "", 1f);

    ModelImpl(Store store, long id) {
        this.store = store;
        this.id = id;
        // The model row must exist; for an unknown id first returns null and reading row fails.
        String[] row = store.db().first("SELECT UUID, TYPE_ID, TITLE, PREFIX, LOCKED_BY FROM MODELS WHERE ID=?",
                rs -> new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)}, id);
        uuid = row[0];
        typeId = row[1];
        title = row[2];
        prefix = row[3];
        lockedBy = row[4];
    }

    @Override
    public synchronized ModelImpl load() {
        // The loaded flag and synchronized make concurrent callers read the rows only once. Layer
        // types and vertices arrive sorted by Z_ORDER, and edges arrive in no set order.
        if (!loaded) {
            Db db = store.db();
            layerTypes.addAll(db.list("SELECT ID, TITLE, Z_ORDER, SYMBOL_TYPES, OPACITY FROM LAYERS WHERE MODEL_ID=? ORDER BY Z_ORDER",
                    rs -> new LayerTypeImpl(this, rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getString(4), rs.getFloat(5)), id));
            vertices.addAll(db.list(VertexImpl.SELECT + " WHERE MODEL_ID=? ORDER BY Z_ORDER", rs -> new VertexImpl(this, rs), id));
            edges.addAll(db.list(EdgeImpl.SELECT + " WHERE MODEL_ID=?", rs -> new EdgeImpl(this, rs), id));
            loaded = true;
        }
        return this;
    }

    VertexImpl vertex(long vertexId) {
        // A linear search over the loaded vertices that returns null when the id is not among
        // them.
        for (VertexImpl v : vertices) {
            if (v.getID() == vertexId) {
                return v;
            }
        }
        return null;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getTypeID() {
        return typeId;
    }

    @Override
    public ModelType getType() {
        return Types.modelType(typeId);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public Collection<MTCompleteVertex> getVertices() {
        // Returns a copy, so callers can change the collection without touching the model's list.
        return new ArrayList<>(load().vertices);
    }

    @Override
    public Collection<MTCompleteEdge> getEdges() {
        return new ArrayList<>(load().edges);
    }

    @Override
    public Collection<MTCompleteSymbol> getSymbols() {
        // LinkedHashSet keeps first-seen order and keeps a symbol only once when several vertices
        // show it.
        Set<MTCompleteSymbol> result = new LinkedHashSet<>();
        for (VertexImpl v : load().vertices) {
            result.add(v.getSymbol());
        }
        return result;
    }

    @Override
    public MTCompleteVertex addVertex(MTSymbol symbol, SymbolVariant variant, Rectangle bounds) {
        load();
        // Places the new vertex on top, one above the highest z-order. Z-orders 3, 7 and 5 give 8,
        // and an empty model starts at 1.
        int z = vertices.stream().mapToInt(VertexImpl::getZOrder).max().orElse(0) + 1;
        long vertexId = store.db().insert("INSERT INTO VERTICES(MODEL_ID, SYMBOL_ID, UUID, X, Y, W, H, Z_ORDER) VALUES(?,?,?,?,?,?,?,?)",
                id, symbol.getID(), UUID.randomUUID().toString(), bounds.x, bounds.y, bounds.width, bounds.height, z);
        // Reads the inserted row back so the new object is built from the same columns as loaded
        // vertices.
        VertexImpl vertex = store.db().first(VertexImpl.SELECT + " WHERE ID=?", rs -> new VertexImpl(this, rs), vertexId);
        // A variant is stored only when it differs from the symbol's own variant. save then fires
        // a CONTENT event before the vertex is added to the list.
        if (variant != null && !Objects.equals(variant.getID(), symbol.load().getVariant() != null ? symbol.load().getVariant().getID() : null)) {
            vertex.setVariantID(variant.getID());
            vertex.save();
        }
        vertices.add(vertex);
        changed(ModelChangeEvent.CONTENT);
        return vertex;
    }

    @Override
    public MTCompleteEdge addEdge(EdgeType type, MTCompleteVertex from, MTCompleteVertex to, List<Point> controlPoints) {
        load();
        long edgeId = store.db().insert("INSERT INTO EDGES(MODEL_ID, UUID, TYPE_ID, FROM_ID, TO_ID, POINTS) VALUES(?,?,?,?,?,?)",
                id, UUID.randomUUID().toString(), type.getID(), from.getID(), to.getID(), EdgeImpl.encode(controlPoints));
        EdgeImpl edge = store.db().first(EdgeImpl.SELECT + " WHERE ID=?", rs -> new EdgeImpl(this, rs), edgeId);
        edges.add(edge);
        changed(ModelChangeEvent.CONTENT);
        return edge;
    }

    @Override
    public void removeVertex(MTCompleteVertex vertex) {
        load();
        // Loops over a copy because removeEdge removes from edges. Each edge touching the vertex
        // is deleted first, with its own delete and event.
        for (EdgeImpl e : new ArrayList<>(edges)) {
            if (vertex.equals(e.getFrom()) || vertex.equals(e.getTo())) {
                removeEdge(e);
            }
        }
        store.db().update("DELETE FROM VERTICES WHERE ID=?", vertex.getID());
        // Removal relies on equals, which Element bases on class and id.
        vertices.remove(vertex);
        changed(ModelChangeEvent.CONTENT);
    }

    @Override
    public void removeEdge(MTCompleteEdge edge) {
        load();
        store.db().update("DELETE FROM EDGES WHERE ID=?", edge.getID());
        edges.remove(edge);
        changed(ModelChangeEvent.CONTENT);
    }

    @Override
    public void restoreVertex(MTCompleteVertex vertex) {
        load();
        // Re-inserts only the original id, symbol and uuid; save then writes the remaining columns
        // and PROPS from the object. The vertex must be a VertexImpl.
        store.db().update("INSERT INTO VERTICES(ID, MODEL_ID, SYMBOL_ID, UUID) VALUES(?,?,?,?)",
                vertex.getID(), id, vertex.getSymbolID(), vertex.getUUID());
        vertices.add((VertexImpl) vertex);
        ((VertexImpl) vertex).save();
    }

    @Override
    public void restoreEdge(MTCompleteEdge edge) {
        load();
        // Re-inserts only id and uuid; save then writes type, ends, points and PROPS from the
        // object. The edge must be an EdgeImpl.
        store.db().update("INSERT INTO EDGES(ID, MODEL_ID, UUID) VALUES(?,?,?)", edge.getID(), id, edge.getUUID());
        edges.add((EdgeImpl) edge);
        ((EdgeImpl) edge).save();
    }

    /** The background pseudo-type first, then the model's layer types. */
    @Override
    public Collection<MTLayerType> getLayerTypes() {
        List<MTLayerType> result = new ArrayList<>();
        result.add(background);
        result.addAll(load().layerTypes);
        return result;
    }

    @Override
    public void addLayerType(MTLayerType type) {
        load();
        // Joins symbol type ids with commas, the format LayerTypeImpl splits.
        StringBuilder types = new StringBuilder();
        for (SymbolType st : type.getSymbolTypes()) {
            types.append(types.length() > 0 ? "," : "").append(st.getID());
        }
        long layerId = store.db().insert("INSERT INTO LAYERS(MODEL_ID, TITLE, Z_ORDER, SYMBOL_TYPES) VALUES(?,?,?,?)",
                id, type.getTitle(), type.getZOrder(), types.toString());
        // A new layer starts at opacity 1, the same as the column default.
        layerTypes.add(new LayerTypeImpl(this, layerId, type.getTitle(), type.getZOrder(), types.toString(), 1f));
        changed(ModelChangeEvent.LAYER);
    }

    @Override
    public void removeLayerType(MTLayerType type) {
        load();
        // Loops over a copy because matches are removed inside the loop. Matching is by title, and
        // a background type matches nothing because every stored type has a non-negative id.
        for (LayerTypeImpl lt : new ArrayList<>(layerTypes)) {
            if (lt.equals(type)) {
                // Vertices on the layer are detached in the database first and then in memory,
                // which sends them back to placement by symbol type.
                store.db().update("UPDATE VERTICES SET LAYER_ID=NULL WHERE LAYER_ID=?", lt.getID());
                store.db().update("DELETE FROM LAYERS WHERE ID=?", lt.getID());
                layerTypes.remove(lt);
                for (VertexImpl v : vertices) {
                    if (Objects.equals(v.getLayerID(), lt.getID())) {
                        v.setLayerID(null);
                    }
                }
            }
        }
        changed(ModelChangeEvent.LAYER);
    }

    @Override
    public Collection<MTCompleteLayer> getLayers() {
        List<MTCompleteLayer> result = new ArrayList<>();
        result.add(background.layer);
        for (LayerTypeImpl lt : load().layerTypes) {
            result.add(lt.layer);
        }
        return result;
    }

    /** The layer type holding a vertex: its own, else the first whose symbol types contain its type, else the background. */
    LayerTypeImpl layerTypeOf(VertexImpl vertex) {
        // An explicit layer id wins; the Long is unboxed for the comparison.
        for (LayerTypeImpl lt : layerTypes) {
            if (vertex.getLayerID() != null && lt.getID() == vertex.getLayerID()) {
                return lt;
            }
        }
        // A vertex whose layer id matches no loaded layer type skips placement by symbol type and
        // falls to the background.
        if (vertex.getLayerID() == null) {
            for (LayerTypeImpl lt : layerTypes) {
                if (lt.holds(vertex.getSymbol().getTypeID())) {
                    return lt;
                }
            }
        }
        return background;
    }

    @Override
    public void moveVertexToLayerType(MTCompleteVertex vertex, MTLayerType type) {
        VertexImpl v = (VertexImpl) vertex;
        // Moving to the background stores a null layer id. The vertex is then placed by its symbol
        // type again, so it may not stay on the background.
        v.setLayerID(type.getID() < 0 ? null : type.getID());
    }

    @Override
    public MTEditState getEditState() {
        MTUser user = store.getCurrentUser();
        // Editable when the model is unlocked or locked under the current user's name. A lock
        // while no user is current counts as locked by another.
        return lockedBy == null || user != null && lockedBy.equals(user.getUserName()) ? MTEditState.EDITABLE : MTEditState.LOCKED_BY_OTHER;
    }

    @Override
    public boolean canUserWrite(MTUser user) {
        // Needs a non-null user, an editable state and a current workspace that is not locked.
        return user != null && getEditState() == MTEditState.EDITABLE && !store.getCurrentWorkspace().isLocked();
    }

    @Override
    public void lock() {
        // Requires a current user, and tells model listeners through revisionLocked.
        lockedBy = store.getCurrentUser().getUserName();
        store.db().update("UPDATE MODELS SET LOCKED_BY=? WHERE ID=?", lockedBy, id);
        store.fireModel(l -> l.revisionLocked(this, store.getCurrentWorkspace(), store.getCurrentRepository()));
    }

    @Override
    public void releaseLock() {
        lockedBy = null;
        store.db().update("UPDATE MODELS SET LOCKED_BY=NULL WHERE ID=?", id);
    }

    void changed(int eventType) {
        // Touches the store before notifying listeners.
        store.touch();
        ModelChangeEvent event = new ModelChangeEvent(this, eventType);
        store.fireModel(l -> l.modelChanged(this, event));
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs both the same id and the same Store instance.
        return o instanceof ModelImpl m && m.id == id && m.store == store;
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
