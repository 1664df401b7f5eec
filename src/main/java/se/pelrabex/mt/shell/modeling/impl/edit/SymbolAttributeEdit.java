/*
 * Ties the generic attribute edit to symbols by saying how a changed symbol is saved.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Generic attribute edit over a collection of MTCompleteSymbol.
 */
public abstract class SymbolAttributeEdit<T> extends AttributeEdit<MTCompleteSymbol, T> {

    public SymbolAttributeEdit(DefaultModelingModel modelingModel, Collection<MTCompleteSymbol> elements,
            MTRemoteChangeHandler errorHandler) {
        super(modelingModel, elements, errorHandler);
    }

    @Override
    void persist(MTCompleteSymbol element) {
        // Queues the symbol's save, with failures reported to this edit's error handler.
        element.queueSave(errorHandler());
    }
}
