package se.pelrabex.extensions.store;

import se.pelrabex.extensions.store.event.MTModelStoreListener;

/**
 * Model part of the store: registers model-store listeners.
 */
public interface MTModelStore {

    void addMTModelStoreListener(MTModelStoreListener listener);

    void removeMTModelStoreListener(MTModelStoreListener listener);
}
