/*
 * Callbacks for model changes; the removal and revision callbacks receive the workspace and
 * repository as well, while modelChanged carries a ModelChangeEvent with an integer event type.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

/**
 * Model change notifications from the store.
 */
public interface MTModelStoreListener {

    /**
     * Removal passes only the uuid and model type, not a model object.
     */
    void modelRemoved(String uuid, ModelType type, MTWorkspace workspace, MTRepository repository);

    void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository);

    void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository);

    void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository);

    void modelChanged(MTModelHeader model, ModelChangeEvent event);
}
