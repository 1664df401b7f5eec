package se.pelrabex.mt.shell.modeling.impl.snap;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Map;

import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Snap targets of a move: the left/centre/right and top/middle/bottom guides
 * of the vertices of a model.
 */
public class Snap {

    private final Map<MTCompleteVertex, Rectangle> targets;
    private final int distance;

    Snap(Map<MTCompleteVertex, Rectangle> targets, int distance) {
        this.targets = targets;
        this.distance = distance;
    }

    /**
     * The correction that makes the moved bounds line up with the nearest guide
     * of a vertex not being moved, per axis; (0, 0) when none is near.
     */
    public Point snap(Rectangle moved, Collection<MTCompleteVertex> moving) {
        int bestX = distance + 1;
        int bestY = distance + 1;
        int[] xs = {moved.x, (int) moved.getCenterX(), moved.x + moved.width};
        int[] ys = {moved.y, (int) moved.getCenterY(), moved.y + moved.height};
        for (Map.Entry<MTCompleteVertex, Rectangle> entry : targets.entrySet()) {
            if (moving.contains(entry.getKey())) {
                continue;
            }
            Rectangle t = entry.getValue();
            int[] txs = {t.x, (int) t.getCenterX(), t.x + t.width};
            int[] tys = {t.y, (int) t.getCenterY(), t.y + t.height};
            for (int i = 0; i < 3; i++) {
                int dx = txs[i] - xs[i];
                if (Math.abs(dx) < Math.abs(bestX)) {
                    bestX = dx;
                }
                int dy = tys[i] - ys[i];
                if (Math.abs(dy) < Math.abs(bestY)) {
                    bestY = dy;
                }
            }
        }
        return new Point(Math.abs(bestX) <= distance ? bestX : 0, Math.abs(bestY) <= distance ? bestY : 0);
    }
}
