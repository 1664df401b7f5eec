package se.pelrabex.extensions.router;

import java.awt.Point;
import java.awt.Shape;
import java.util.List;

public interface EdgeRouter {

    String getID();

    /** Points of a new edge from its port on the from-outline to its port on the to-outline (inclusive); angles in radians, 0 = right, PI = left. */
    List<Point> getDefaultControlPoints(Shape from, Shape to, double fromAngle, double toAngle);
}
