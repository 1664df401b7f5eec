/*
 * Creates and configures a new edge in the constructor, so building the edit already changes the
 * model. Undo and redo then defer to the inherited removeElements and restoreElements.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.util.List;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Creates a connector between two vertices.
 */
public class AddEdgeEdit extends StructureEdit {

    public AddEdgeEdit(DefaultModelingModel modelingModel, EdgeType type, EdgeRouter router, MTCompleteVertex from,
            MTCompleteVertex to, List<Point> points, String title, Font font, Color fontColor,
            MTRemoteChangeHandler errorHandler) {
        super(modelingModel, errorHandler);
        // The points are deep-copied through Geometry.copy, so later changes to the caller's list
        // or Point objects cannot move the new edge.
        MTCompleteEdge e = model().addEdge(type, from, to, Geometry.copy(points));
        e.setEdgeRouter(router);
        // A null or empty title leaves the edge untitled; otherwise the same text is set for every
        // current language, so with two active languages both get it.
        if (title != null && !title.isEmpty()) {
            for (MTLanguage lang : ExtensionFramework.getStore().getCurrentLanguages()) {
                e.setTitle(lang, title);
            }
        }
        e.setLabelFont(font);
        e.setLabelColor(fontColor);
        // This edge is the only element this edit passes to added, and undo and redo act through
        // the inherited element handling.
        added(e);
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
