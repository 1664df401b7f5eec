package se.pelrabex.mt.shell.modeling.impl;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/**
 * Holds the open model whose edit lock is tracked and the handler that lock
 * errors are reported to.
 */
public class LockState {

    private volatile MTCompleteModel model;
    private volatile MTRemoteChangeHandler errorHandler;

    public LockState(MTCompleteModel model) {
        this.model = model;
    }

    public void setErrorHandler(MTRemoteChangeHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void setModel(MTCompleteModel model) {
        this.model = model;
    }
}
