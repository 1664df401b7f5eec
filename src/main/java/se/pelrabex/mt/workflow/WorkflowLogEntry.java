/*
 * Pairs a user, possibly null, with a comment text; both are fixed at construction and only read
 * back.
 */
package se.pelrabex.mt.workflow;

import se.pelrabex.extensions.store.MTUserHeader;

/**
 * The workflow log comment attached to a draft.
 */
public class WorkflowLogEntry {

    private final MTUserHeader user;
    private final String comment;

    public WorkflowLogEntry(MTUserHeader user, String comment) {
        this.user = user;
        this.comment = comment;
    }

    public MTUserHeader getUser() {
        return user;
    }

    public String getComment() {
        return comment;
    }
}
