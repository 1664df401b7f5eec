/*
 * Reverses selected edges by swapping their ends and flipping the order of their control points.
 * Applying this twice gives back the original edge, so undo and redo both just run it again.
 * Saving queues the selected edges.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * Reverses the direction of the selected edges (swaps their ends and the order
 * of their control points); reversing twice restores them.
 */
public class ReverseDirectionEdit extends ModelingEdit {

    public ReverseDirectionEdit(DefaultModelingModel modelingModel, Selection selection,
            MTRemoteChangeHandler errorHandler) {
        super(modelingModel, selection, errorHandler);
    }

    public void reverse() {
        for (MTCompleteEdge e : getSelection().getEdges()) {
            List<Point> points = Geometry.copy(e.getPath().getControlPoints());
            // The flipped order keeps the point that was next to the old end now next to the new
            // start.
            Collections.reverse(points);
            e.setEnds(e.getTo(), e.getFrom());
            e.setControlPoints(points);
        }
    }

    @Override
    public void save() {
        for (MTCompleteEdge e : getSelection().getEdges()) {
            e.queueSave(errorHandler());
        }
    }

    @Override
    protected void applyUndo() {
        // Reversal is its own inverse, so undo and redo share this call.
        reverse();
    }

    @Override
    protected void applyRedo() {
        reverse();
    }
}
