package se.pelrabex.mt.shell.modeling.impl;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTUser;

/**
 * The edit lock of the open model: taken for the user before the first edit,
 * given back when the page closes; lock errors go to the handler.
 */
public class LockState {

    private volatile MTCompleteModel model;
    private volatile MTRemoteChangeHandler errorHandler;
    private volatile boolean locked;

    public LockState(MTCompleteModel model) {
        this.model = model;
    }

    public void setErrorHandler(MTRemoteChangeHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void setModel(MTCompleteModel model) {
        if (model != this.model) {
            locked = false;
        }
        this.model = model;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Makes sure the user holds the edit lock of the model.
     *
     * @return false when the user may not change the model (no write
     * permission, locked by another user) or the lock could not be taken
     */
    public boolean acquire(MTUser user) {
        if (!model.canUserWrite(user)) {
            return false;
        }
        if (!locked) {
            try {
                model.lock();
                locked = true;
            } catch (MTRemoteChangeException ex) {
                errorHandler.remoteChangeException(ex);
                return false;
            }
        }
        return true;
    }

    /** The lock is given back (the model's releaseLock). */
    public void released() {
        locked = false;
    }
}
