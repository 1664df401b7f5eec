package se.pelrabex.extensions.store;

import java.awt.Point;
import java.util.List;

/**
 * Routed geometry of an edge: hit test, segment under a point, control points.
 */
public interface MTEdgePath {

    boolean contains(Point p);

    Point[] getSegment(Point p);

    List<Point> getControlPoints();
}
