/*
 * Generic base for edits that change one attribute on a fixed list of elements. setAttribute calls
 * doSetAttribute on each element, where subclasses record the prior value with setOldAttribute;
 * applyUndo passes each element to undoSetAttribute, and save calls persist for each. Redo simply
 * reruns setAttribute, so doSetAttribute must give the same result when called again.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * Attribute edit over a collection of store elements: applies
 * {@code doSetAttribute} to each, keeps per-element old values for undo and
 * persists the elements on save.
 */
abstract class AttributeEdit<E, T> extends ModelingEdit {

    private final List<E> elements;
    /**
     * Values are keyed by element, so an element listed twice keeps only the value recorded on its
     * second visit, which is already the new value.
     */
    private final Map<E, T> oldValues = new HashMap<>();

    AttributeEdit(DefaultModelingModel modelingModel, Collection<E> elements,
            MTRemoteChangeHandler errorHandler) {
        super(modelingModel, null, errorHandler);
        // The collection is copied so later changes to the caller's collection do not change which
        // elements are set or undone.
        this.elements = new ArrayList<>(elements);
    }

    protected abstract void doSetAttribute(E element);

    protected abstract void undoSetAttribute(E element);

    abstract void persist(E element);

    protected void setOldAttribute(E element, T value) {
        oldValues.put(element, value);
    }

    protected T getOldAttribute(E element) {
        return oldValues.get(element);
    }

    public void setAttribute() {
        for (E element : elements) {
            doSetAttribute(element);
        }
    }

    @Override
    public void save() {
        for (E element : elements) {
            persist(element);
        }
    }

    @Override
    protected void applyUndo() {
        for (E element : elements) {
            undoSetAttribute(element);
        }
    }

    @Override
    protected void applyRedo() {
        setAttribute();
    }
}
