/*
 * Edits the control points of a set of edges, each operation starting from the points the before()
 * snapshot took at construction, not from the edge's current points. Only edges are snapshotted,
 * no vertices. Callers build the edit, then call alignEdges, clearControlPoints or
 * addControlPoint.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Changes edge control points: clear, insert one, straighten or re-route.
 */
public class EdgeControlPointEdit extends GeometryEdit {

    public EdgeControlPointEdit(DefaultModelingModel modelingModel, Collection<MTCompleteEdge> edges,
            MTRemoteChangeHandler errorHandler) {
        super(modelingModel, null, Collections.emptyList(), edges, errorHandler);
    }

    public EdgeControlPointEdit(DefaultModelingModel modelingModel, MTCompleteEdge edge,
            MTRemoteChangeHandler errorHandler) {
        // The single edge is wrapped as a one-element collection.
        this(modelingModel, Arrays.asList(edge), errorHandler);
    }

    /**
     * With avoidance the edges are routed anew by their routers; without, every
     * bend is made orthogonal to the previous point.
     */
    public void alignEdges(boolean avoidance) {
        for (MTCompleteEdge e : before().edges()) {
            if (avoidance) {
                reroute(e);
                continue;
            }
            // A fresh copy of the snapshot points is changed in place and then set on the edge.
            List<Point> points = before().points(e);
            for (int i = 1; i < points.size(); i++) {
                Point prev = points.get(i - 1);
                Point p = points.get(i);
                // Each point snaps to the axis of its smaller distance from the previous, already
                // snapped point: from (0,0), (3,10) becomes (0,10); a tie such as (5,5) keeps x
                // and sets y, giving (5,0).
                if (Math.abs(p.x - prev.x) < Math.abs(p.y - prev.y)) {
                    p.x = prev.x;
                } else {
                    p.y = prev.y;
                }
            }
            e.setControlPoints(points);
        }
    }

    public void clearControlPoints() {
        for (MTCompleteEdge e : before().edges()) {
            e.setControlPoints(new ArrayList<>());
        }
    }

    /** Inserts the point into the given segment (two neighbouring points) of the edge. */
    public void addControlPoint(Point[] segment, Point newPoint) {
        for (MTCompleteEdge e : before().edges()) {
            List<Point> points = before().points(e);
            // The default index is the end, so the point is appended when no part of the segment
            // is found.
            int index = points.size();
            for (int i = 0; i + 1 < points.size(); i++) {
                if (points.get(i).equals(segment[0]) && points.get(i + 1).equals(segment[1])) {
                    index = i + 1;
                    break;
                }
            }
            // If the exact pair is missing but segment[1] occurs, the new point goes just before
            // the first occurrence of segment[1].
            if (index == points.size() && points.contains(segment[1])) {
                index = points.indexOf(segment[1]);
            }
            // newPoint is copied so the caller's Point is not stored in the edge.
            points.add(index, new Point(newPoint));
            e.setControlPoints(points);
        }
    }
}
