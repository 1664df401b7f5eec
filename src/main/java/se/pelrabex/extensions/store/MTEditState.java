package se.pelrabex.extensions.store;

/**
 * Edit/lock state of a model.
 */
public enum MTEditState {
    EDITABLE, LOCKED_BY_OTHER
}
