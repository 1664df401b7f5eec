package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Default routing of an edge by its router, leaving and entering its vertices
 * on the sides facing each other.
 */
public final class EdgeRouting {

    private EdgeRouting() {
    }

    /** The routed points, or null when the edge has no router. */
    static List<Point> route(MTCompleteEdge e) {
        if (e.getEdgeRouter() == null) {
            return null;
        }
        return route(e.getEdgeRouter(), e.getFrom(), e.getTo());
    }

    /** Routes an edge from one vertex to another with the router. */
    public static List<Point> route(EdgeRouter router, MTCompleteVertex from, MTCompleteVertex to) {
        Rectangle f = from.getBounds();
        Rectangle t = to.getBounds();
        double dx = t.getCenterX() - f.getCenterX();
        double dy = t.getCenterY() - f.getCenterY();
        double fromAngle;
        if (Math.abs(dx) >= Math.abs(dy)) {
            fromAngle = dx >= 0 ? 0 : Math.PI;
        } else {
            fromAngle = dy >= 0 ? Math.PI / 2 : -Math.PI / 2;
        }
        double toAngle = fromAngle + Math.PI;
        return router.getDefaultControlPoints(outline(from), outline(to), fromAngle, toAngle);
    }

    private static Shape outline(MTCompleteVertex v) {
        return v.getDrawable() != null ? v.getDrawable().getOutline(v.getBounds()) : v.getBounds();
    }
}
