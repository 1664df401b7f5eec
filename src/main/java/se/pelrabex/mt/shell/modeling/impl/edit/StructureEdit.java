package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * An edit that adds or removes vertices and edges. It keeps the elements it
 * is about; removing them remembers their states so that they can be placed
 * again (as new store objects).
 */
abstract class StructureEdit extends ModelingEdit {

    private final List<MTCompleteVertex> vertices = new ArrayList<>();
    private final List<MTCompleteEdge> edges = new ArrayList<>();
    private final List<VertexState> vertexStates = new ArrayList<>();
    private final List<EdgeState> edgeStates = new ArrayList<>();
    private final List<MTCompleteVertex> removedVertices = new ArrayList<>();

    StructureEdit(DefaultModelingModel modelingModel, MTRemoteChangeHandler errorHandler) {
        super(modelingModel, null, errorHandler);
    }

    MTCompleteModel model() {
        return modelingModel().getModelData();
    }

    void added(MTCompleteVertex v) {
        vertices.add(v);
    }

    void added(MTCompleteEdge e) {
        edges.add(e);
    }

    List<MTCompleteVertex> vertices() {
        return vertices;
    }

    /** Removes the elements from the model, remembering their states. */
    void removeElements() {
        vertexStates.clear();
        edgeStates.clear();
        removedVertices.clear();
        for (MTCompleteEdge e : edges) {
            edgeStates.add(new EdgeState(e));
            model().removeEdge(e);
        }
        for (MTCompleteVertex v : vertices) {
            vertexStates.add(new VertexState(v));
            removedVertices.add(v);
            model().removeVertex(v);
        }
        vertices.clear();
        edges.clear();
    }

    /** Places the removed elements again. */
    void restoreElements() {
        Map<MTCompleteVertex, MTCompleteVertex> replaced = new HashMap<>();
        for (int i = 0; i < vertexStates.size(); i++) {
            VertexState state = vertexStates.get(i);
            MTCompleteVertex v = state.create(model(), state.symbol, 0, 0);
            vertices.add(v);
            replaced.put(removedVertices.get(i), v);
        }
        for (EdgeState state : edgeStates) {
            edges.add(state.create(model(), replaced.getOrDefault(state.from, state.from),
                    replaced.getOrDefault(state.to, state.to), 0, 0));
        }
        vertexStates.clear();
        edgeStates.clear();
    }

    @Override
    public void save() {
        for (MTCompleteVertex v : vertices) {
            v.queueSave(errorHandler());
        }
        for (MTCompleteEdge e : edges) {
            e.queueSave(errorHandler());
        }
    }
}
