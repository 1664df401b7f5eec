package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.ModelType;

/**
 * Lightweight model reference: title, type id, object-identity prefix, UUID; {@link #load()} returns the full model.
 */
public interface MTModelHeader extends MTNamedObject {

    long getID();

    String getUUID();

    String getTypeID();

    /** The model type resolved from the installed model extensions; null if none knows the type id. */
    ModelType getType();

    String getPrefix();

    MTCompleteModel load();
}
