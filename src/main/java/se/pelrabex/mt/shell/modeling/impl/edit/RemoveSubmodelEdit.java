/*
 * Removes vertices and edges along with every model edge that touches a removed vertex. Removal
 * happens as soon as the edit is built. Undo puts the same elements back, and redo removes them
 * again.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Removes vertices and edges, together with the edges attached to the
 * removed vertices.
 */
public class RemoveSubmodelEdit extends StructureEdit {

    public RemoveSubmodelEdit(DefaultModelingModel modelingModel, Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, MTRemoteChangeHandler errorHandler) {
        super(modelingModel, errorHandler);
        Set<MTCompleteEdge> removed = new LinkedHashSet<>(edges);
        // Edges with either end on a removed vertex are added to the set, which drops those
        // already passed in.
        for (MTCompleteEdge e : model().getEdges()) {
            if (vertices.contains(e.getFrom()) || vertices.contains(e.getTo())) {
                removed.add(e);
            }
        }
        removed.forEach(this::added);
        vertices.forEach(this::added);
        // Constructing the edit performs the removal; the caller does not call a separate method
        // for it.
        removeElements();
    }

    @Override
    protected void applyUndo() {
        restoreElements();
    }

    @Override
    protected void applyRedo() {
        removeElements();
    }
}
