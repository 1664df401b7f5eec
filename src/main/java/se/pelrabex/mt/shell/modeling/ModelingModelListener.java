/*
 * Callbacks delivered to listeners added through ModelingModel.addModelingModelListener; each one
 * receives a ModelingModelEvent.
 */
package se.pelrabex.mt.shell.modeling;

import java.util.EventListener;

/**
 * Listener of ModelingModel events.
 */
public interface ModelingModelListener extends EventListener {

    void modelChanged(ModelingModelEvent e);

    void modelLoaded(ModelingModelEvent e);

    void languageChanged(ModelingModelEvent e);

    void symbolTypesChanged(ModelingModelEvent e);

    void edgeTypesChanged(ModelingModelEvent e);
}
