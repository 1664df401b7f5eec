/*
 * Callbacks registered through MTSymbolStore.addMTSymbolStoreListener; five of the six pass the
 * symbol with its workspace and repository, and symbolChanged carries a SymbolChangeEvent instead.
 */
package se.pelrabex.extensions.store.event;

import java.util.Collection;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Symbol change notifications from the store.
 */
public interface MTSymbolStoreListener {

    void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    /**
     * Only revisionCreated also receives a collection of models.
     */
    void revisionCreated(MTSymbol symbol, Collection<MTModel> models, MTWorkspace workspace, MTRepository repository);

    void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void symbolChanged(MTSymbol symbol, SymbolChangeEvent event);
}
