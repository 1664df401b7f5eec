package se.pelrabex.mt.shell.modeling.impl;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;

/**
 * Base of all undoable diagram edits: subclasses change the store objects,
 * remember the old state for undo and persist their objects in {@link #save()}.
 * Undo and redo re-apply the state, save again and notify the modelling model.
 */
public abstract class ModelingEdit extends AbstractUndoableEdit {

    private final DefaultModelingModel modelingModel;
    private final Selection editSelection;
    private final MTRemoteChangeHandler errorHandler;

    public ModelingEdit(DefaultModelingModel modelingModel, Selection selection,
            MTRemoteChangeHandler errorHandler) {
        this.modelingModel = modelingModel;
        this.editSelection = selection;
        this.errorHandler = errorHandler;
    }

    /** Persists the objects touched by this edit. */
    public abstract void save();

    public Selection getSelection() {
        return editSelection;
    }

    protected DefaultModelingModel modelingModel() {
        return modelingModel;
    }

    protected MTRemoteChangeHandler errorHandler() {
        return errorHandler;
    }

    /** Restores the state before the edit; called by {@link #undo()}. */
    protected void applyUndo() {
    }

    /** Applies the edit again; called by {@link #redo()}. */
    protected void applyRedo() {
    }

    /** The ModelingModelEvent type fired after undo/redo (2 = model updated). */
    protected int changeType() {
        return 2;
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        applyUndo();
        save();
        modelingModel.fireModelChanged(changeType(), false);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        applyRedo();
        save();
        modelingModel.fireModelChanged(changeType(), false);
    }
}
