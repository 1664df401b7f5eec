/*
 * Places a vertex for a symbol in the constructor, first loading the full symbol when the given
 * one is not already an MTCompleteSymbol. getVertex later exposes the created vertex, and undo and
 * redo defer to removeElements and restoreElements.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Places a symbol (new or existing) as a vertex of the model.
 */
public class AddSymbolEdit extends StructureEdit {

    public AddSymbolEdit(DefaultModelingModel modelingModel, MTSymbol symbol, boolean newSymbol, Rectangle bounds,
            Font font, Color fontColor, List<ModelingLookAndFeel> lafs, MTRemoteChangeHandler errorHandler) {
        super(modelingModel, errorHandler);
        // Loading is needed because addVertex takes the complete symbol together with its variant.
        MTCompleteSymbol complete = symbol instanceof MTCompleteSymbol ? (MTCompleteSymbol) symbol : symbol.load();
        // The bounds are copied so the caller's Rectangle is not shared with the vertex.
        MTCompleteVertex v = model().addVertex(complete, complete.getVariant(), new Rectangle(bounds));
        v.setOwningSymbol(newSymbol);
        v.setLabelFont(font);
        v.setLabelColor(fontColor);
        added(v);
    }

    public MTCompleteVertex getVertex() {
        // Returns the first vertex this edit holds, or null when vertices() is empty.
        return vertices().isEmpty() ? null : vertices().get(0);
    }

    @Override
    protected void applyUndo() {
        removeElements();
    }

    @Override
    protected void applyRedo() {
        restoreElements();
    }
}
