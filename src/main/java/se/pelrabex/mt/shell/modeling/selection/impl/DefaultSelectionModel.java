/*
 * Keeps the current DefaultSelection of one model, starting with an empty one that points back to
 * this model. setSelection replaces the whole value and then sends one shared ChangeEvent, whose
 * source is this model, to every registered ChangeListener.
 */
package se.pelrabex.mt.shell.modeling.selection.impl;

import java.util.Collections;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTCompleteModel;

/**
 * The selection of one canvas; notifies change listeners when it changes.
 */
public class DefaultSelectionModel {

    private final EventListenerList listeners = new EventListenerList();
    private DefaultSelection selection;

    public DefaultSelectionModel(MTCompleteModel model) {
        this.selection = empty(model);
    }

    public DefaultSelection getSelection() {
        return selection;
    }

    public void setSelection(DefaultSelection selection) {
        // The value is assigned before notifying so that listeners read the new selection; there
        // is no equality check, so setting the same value notifies again.
        this.selection = selection;
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }

    private DefaultSelection empty(MTCompleteModel model) {
        return new DefaultSelection(this, model, false, null, Collections.emptyList(), Collections.emptyList(),
                null, null);
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }
}
