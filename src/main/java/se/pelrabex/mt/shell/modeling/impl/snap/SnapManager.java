/*
 * Builds a Snap from a model by copying each vertex's bounds into a new Rectangle, kept in a map
 * keyed by the vertex, paired with a distance of 6; emptySnap returns one shared Snap with no
 * targets and distance 0.
 */
package se.pelrabex.mt.shell.modeling.impl.snap;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Computes the snap targets of a model.
 */
public class SnapManager {

    private static final int SNAP_DISTANCE = 6;
    private static final Snap EMPTY = new Snap(Collections.emptyMap(), 0);

    public Snap getSnap(MTCompleteModel model) {
        Map<MTCompleteVertex, Rectangle> targets = new HashMap<>();
        for (MTCompleteVertex v : model.getVertices()) {
            targets.put(v, new Rectangle(v.getBounds()));
        }
        return new Snap(targets, SNAP_DISTANCE);
    }

    /** No snapping. */
    public static Snap emptySnap() {
        return EMPTY;
    }
}
