package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * An edit that adds or removes vertices and edges. Removed elements are placed
 * again as the same store objects, so that the other edits in the undo history
 * still find them.
 */
abstract class StructureEdit extends ModelingEdit {

    private final List<MTCompleteVertex> vertices = new ArrayList<>();
    private final List<MTCompleteEdge> edges = new ArrayList<>();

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

    /** Removes the elements from the model. */
    void removeElements() {
        for (MTCompleteEdge e : edges) {
            model().removeEdge(e);
        }
        for (MTCompleteVertex v : vertices) {
            model().removeVertex(v);
        }
    }

    /** Places the removed elements again. */
    void restoreElements() {
        for (MTCompleteVertex v : vertices) {
            model().restoreVertex(v);
        }
        for (MTCompleteEdge e : edges) {
            model().restoreEdge(e);
        }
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
