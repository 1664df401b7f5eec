/*
 * Sets one frozen flag on every vertex of a selection. setFrozen stores the target value, then the
 * inherited setAttribute records each vertex's previous flag before applying the new one, and undo
 * restores the previous flag per vertex.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Freezes or unfreezes the selected vertices.
 */
public class FreezeEdit extends VertexAttributeEdit<Boolean> {

    /**
     * The value is kept in a field so that redo, which reruns setAttribute, applies the same flag.
     */
    private boolean frozen;

    public FreezeEdit(DefaultModelingModel modelingModel, Selection selection, MTRemoteChangeHandler errorHandler) {
        super(modelingModel, selection.getVertices(), errorHandler);
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        setAttribute();
    }

    @Override
    protected void doSetAttribute(MTCompleteVertex vertex) {
        setOldAttribute(vertex, vertex.isFrozen());
        vertex.setFrozen(frozen);
    }

    @Override
    protected void undoSetAttribute(MTCompleteVertex vertex) {
        vertex.setFrozen(getOldAttribute(vertex));
    }
}
