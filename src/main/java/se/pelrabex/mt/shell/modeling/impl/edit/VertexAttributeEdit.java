/*
 * Fixes the attribute edit's element type to vertices; subclasses such as ZMoveEdit supply only
 * how a value is set and undone.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Generic attribute edit over a collection of MTCompleteVertex.
 */
public abstract class VertexAttributeEdit<T> extends AttributeEdit<MTCompleteVertex, T> {

    public VertexAttributeEdit(DefaultModelingModel modelingModel, Collection<MTCompleteVertex> elements,
            MTRemoteChangeHandler errorHandler) {
        super(modelingModel, elements, errorHandler);
    }

    @Override
    void persist(MTCompleteVertex element) {
        // Each persisted vertex is queued for saving with the error handler given to the
        // constructor.
        element.queueSave(errorHandler());
    }
}
