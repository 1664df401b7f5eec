/*
 * Describes one layer type of a model and owns the single Layer view of it. An id of -1 stands for
 * the model's background; any other id mirrors a LAYERS row. setZOrder and setOpacity write
 * through to that row at once, while the background changes only in memory. The comma-separated
 * symbol type ids, tested through holds, decide which vertices ModelImpl places on the layer by
 * default.
 */
package se.pelrabex.store.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A layer type of one model (row of LAYERS; id -1 = background) and its layer. Equal by title within a model,
 * so layer types made elsewhere and passed to {@code addLayerType} match the stored one.
 */
final class LayerTypeImpl implements MTLayerType {

    private final ModelImpl model;
    private final long id;
    private final String title;
    private int zOrder;
    private final List<String> symbolTypes;
    private float opacity;
    final MTCompleteLayer layer = new Layer();

    LayerTypeImpl(ModelImpl model, long id, String title, int zOrder, String symbolTypes, float opacity) {
        this.model = model;
        this.id = id;
        this.title = title;
        this.zOrder = zOrder;
        // Null or "" gives no types, and "A,B" gives [A, B] as an unmodifiable list.
        this.symbolTypes = symbolTypes == null || symbolTypes.isEmpty() ? List.of() : List.of(symbolTypes.split(","));
        this.opacity = opacity;
    }

    boolean holds(String symbolTypeId) {
        return symbolTypes.contains(symbolTypeId);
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
    public int getZOrder() {
        return zOrder;
    }

    @Override
    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
        // A negative id has no LAYERS row to update.
        if (id >= 0) {
            model.store.db().update("UPDATE LAYERS SET Z_ORDER=? WHERE ID=?", zOrder, id);
        }
    }

    @Override
    public Collection<SymbolType> getSymbolTypes() {
        List<SymbolType> result = new ArrayList<>();
        for (String typeId : symbolTypes) {
            // Ids that Types cannot resolve are left out of the result.
            SymbolType type = Types.symbolType(typeId);
            if (type != null) {
                result.add(type);
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Any two negative-id types are equal. Otherwise equality is by title alone, so a type
        // built elsewhere with the same title and a non-negative id matches whatever its z-order
        // or symbol types. hashCode follows the same split, so the two agree.
        return o instanceof MTLayerType t && (id < 0 ? t.getID() < 0 : t.getID() >= 0 && Objects.equals(t.getTitle(), title));
    }

    @Override
    public int hashCode() {
        return id < 0 ? -1 : Objects.hashCode(title);
    }

    @Override
    public String toString() {
        return title;
    }

    private final class Layer implements MTCompleteLayer {

        @Override
        public MTLayerType getLayerType() {
            return LayerTypeImpl.this;
        }

        @Override
        public boolean isBackgroundLayer() {
            return id < 0;
        }

        @Override
        public Collection<MTCompleteVertex> getVertices() {
            List<MTCompleteVertex> result = new ArrayList<>();
            for (MTCompleteVertex v : model.getVertices()) {
                // Keeps only the vertices whose getLayer returns this very object.
                if (v.getLayer() == this) {
                    result.add(v);
                }
            }
            return result;
        }

        @Override
        public float getOpacity() {
            return opacity;
        }

        @Override
        public void setOpacity(float value, boolean silent) {
            opacity = value;
            // The background layer's opacity changes in memory only.
            if (id >= 0) {
                model.store.db().update("UPDATE LAYERS SET OPACITY=? WHERE ID=?", value, id);
            }
        }

        @Override
        public boolean equals(Object o) {
            // Layers compare through their layer types, so the same title rule applies.
            return o instanceof MTCompleteLayer l && l.getLayerType().equals(LayerTypeImpl.this);
        }

        @Override
        public int hashCode() {
            return LayerTypeImpl.this.hashCode();
        }
    }
}
