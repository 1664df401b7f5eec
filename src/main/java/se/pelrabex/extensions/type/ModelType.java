package se.pelrabex.extensions.type;

/** A diagram type (notation). Implementations are equal when their IDs are. */
public interface ModelType {

    String getID();

    String getName();

    /** The palette of this model type, or null. */
    ModelFamily getFamily();
}
