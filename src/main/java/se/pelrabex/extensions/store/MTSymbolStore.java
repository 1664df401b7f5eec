package se.pelrabex.extensions.store;

import java.util.Collection;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;

/**
 * Symbol part of the store: listeners, lookup by id, batch locking before a type change.
 */
public interface MTSymbolStore {

    void addMTSymbolStoreListener(MTSymbolStoreListener listener);

    void removeMTSymbolStoreListener(MTSymbolStoreListener listener);

    /** null if there is no such symbol in the current workspace. */
    MTSymbolHeader findSymbol(long id);

    void batchLock(Collection<? extends MTSymbol> symbols) throws MTRemoteChangeException;
}
