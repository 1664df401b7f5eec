package se.pelrabex.extensions.store;

/**
 * Workflow state of a model (dashboard grouping).
 */
public enum WorkflowState {
    NEW, EDITABLE, UNDER_REVISION, UNDER_REVIEW, UNDER_APPROVAL
}
