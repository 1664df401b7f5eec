/*
 * Moves vertices to the layer of a given layer type. Each vertex's previous layer type is
 * remembered before it moves, so undo can move it back.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Moves vertices to the layer of another layer type.
 */
public class MoveToLayerEdit extends VertexAttributeEdit<MTLayerType> {

    private final MTLayerType layerType;

    public MoveToLayerEdit(DefaultModelingModel modelingModel, Collection<MTCompleteVertex> vertices,
            MTLayerType layerType, MTRemoteChangeHandler errorHandler) {
        super(modelingModel, vertices, errorHandler);
        this.layerType = layerType;
    }

    public void doMove() {
        setAttribute();
    }

    @Override
    protected void doSetAttribute(MTCompleteVertex vertex) {
        // Records the current layer type before the move; undo relies on this to know where the
        // vertex came from.
        setOldAttribute(vertex, vertex.getLayer().getLayerType());
        vertex.getModel().moveVertexToLayerType(vertex, layerType);
    }

    @Override
    protected void undoSetAttribute(MTCompleteVertex vertex) {
        vertex.getModel().moveVertexToLayerType(vertex, getOldAttribute(vertex));
    }
}
