/*
 * Fixes AttributeEdit's element type to edges and persists each edge by queueing a save with this
 * edit's error handler; subclasses still supply doSetAttribute and undoSetAttribute.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Generic attribute edit over a collection of MTCompleteEdge.
 */
public abstract class EdgeAttributeEdit<T> extends AttributeEdit<MTCompleteEdge, T> {

    public EdgeAttributeEdit(DefaultModelingModel modelingModel, Collection<MTCompleteEdge> elements,
            MTRemoteChangeHandler errorHandler) {
        super(modelingModel, elements, errorHandler);
    }

    @Override
    void persist(MTCompleteEdge element) {
        element.queueSave(errorHandler());
    }
}
