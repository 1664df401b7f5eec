package se.pelrabex.extensions.store.query;

/**
 * A saved, named model query (restricts publication content).
 */
public interface MTNamedQuery {

    /** Ids of the models the query selects in the current workspace. */
    java.util.List<Long> findModelIDs();
}
