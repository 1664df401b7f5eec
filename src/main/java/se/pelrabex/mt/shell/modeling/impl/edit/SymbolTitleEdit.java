/*
 * Changes a symbol's title in one language and sets new label bounds for the given vertices. The
 * old title and each vertex's old label bounds are captured before the change, and the change is
 * applied when the edit is built. Undo and redo both go through one apply step, which sets the
 * title first and skips the label bounds if that fails. Saving queues the symbol and every vertex
 * with new bounds.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * Changes a symbol title in one language and gives the labels of its
 * vertices their new bounds.
 */
public class SymbolTitleEdit extends ModelingEdit {

    private final MTCompleteSymbol symbol;
    private final MTLanguage language;
    private final String oldTitle;
    private final String newTitle;
    private final Map<MTCompleteVertex, Rectangle> newBounds;
    /**
     * Filled in the constructor for the same vertices as newBounds; an entry may be null when a
     * vertex had no label in the language.
     */
    private final Map<MTCompleteVertex, Rectangle> oldBounds = new HashMap<>();

    public SymbolTitleEdit(DefaultModelingModel modelingModel, MTRemoteChangeHandler errorHandler,
            MTCompleteVertex vertex, String title, Map<MTCompleteVertex, Rectangle> labelBounds,
            MTLanguage language) {
        super(modelingModel, null, errorHandler);
        this.symbol = vertex.getSymbol();
        this.language = language;
        this.oldTitle = symbol.getRawTitle(language);
        this.newTitle = title;
        // The map is copied, so later changes to the caller's map do not change what redo applies.
        this.newBounds = new HashMap<>(labelBounds);
        for (MTCompleteVertex v : labelBounds.keySet()) {
            oldBounds.put(v, v.getLabelBounds(language));
        }
        // The constructor performs the change; there is no separate method to start it.
        apply(newTitle, newBounds);
    }

    private void apply(String title, Map<MTCompleteVertex, Rectangle> bounds) {
        try {
            symbol.setTitle(language, title);
        } catch (MTRemoteChangeException ex) {
            errorHandler().remoteChangeException(ex);
            // When the title cannot be set, the error goes to the handler and the label bounds are
            // left untouched.
            return;
        }
        for (Map.Entry<MTCompleteVertex, Rectangle> entry : bounds.entrySet()) {
            // Null entries are skipped, so undo leaves alone a vertex that had no label before.
            if (entry.getValue() != null) {
                // The vertex gets a copy, so the rectangles kept for undo and redo are not handed
                // out.
                entry.getKey().setLabelBounds(language, new Rectangle(entry.getValue()));
            }
        }
    }

    @Override
    public void save() {
        symbol.queueSave(errorHandler());
        for (MTCompleteVertex v : newBounds.keySet()) {
            v.queueSave(errorHandler());
        }
    }

    @Override
    protected void applyUndo() {
        apply(oldTitle, oldBounds);
    }

    @Override
    protected void applyRedo() {
        apply(newTitle, newBounds);
    }

    @Override
    protected int changeType() {
        return 15;
    }
}
