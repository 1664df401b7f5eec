/*
 * Callback for a model change, with a value-adjusting flag and a handler passed along for remote
 * change errors.
 */
package se.pelrabex.extensions.ui.modeling;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;

public interface ModelListener {

    void modelChanged(MTCompleteModel model, boolean valueIsAdjusting, MTRemoteChangeHandler errorHandler);
}
