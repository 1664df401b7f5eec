/*
 * Computes an edge's default control points from the outlines of its two end symbols. port finds
 * where each end leaves its outline along the given angle. getDefaultControlPoints joins the two
 * ports directly. When the router is orthogonal and the ports are not aligned, it joins them
 * through one or two right-angle bends instead, chosen by whether each end angle is more
 * horizontal or more vertical.
 */
package se.pelrabex.mt.core.router;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * Straight or orthogonal routing. An edge leaves the from-outline and enters the to-outline where a ray
 * from the outline's centre at the given angle (radians, 0 = right, PI/2 = down) crosses it.
 */
public class PlainEdgeRouter implements EdgeRouter {

    public static final String STRAIGHT = "STRAIGHT";
    public static final String ORTHOGONAL = "ORTHOGONAL";

    private final boolean orthogonal;

    public PlainEdgeRouter(boolean orthogonal) {
        this.orthogonal = orthogonal;
    }

    @Override
    public String getID() {
        return orthogonal ? ORTHOGONAL : STRAIGHT;
    }

    @Override
    public List<Point> getDefaultControlPoints(Shape from, Shape to, double fromAngle, double toAngle) {
        Point start = port(from, fromAngle);
        Point end = port(to, toAngle);
        List<Point> points = new ArrayList<>();
        points.add(start);
        // Ports that share an x or a y are joined straight even when the router is orthogonal.
        if (orthogonal && start.x != end.x && start.y != end.y) {
            boolean startHorizontal = isHorizontal(fromAngle);
            boolean endHorizontal = isHorizontal(toAngle);
            if (startHorizontal && endHorizontal) {
                // When both ends are horizontal, the line turns at the midpoint x; for example,
                // (0,0) to (100,40) gives bends at (50,0) and (50,40).
                int x = (start.x + end.x) / 2;
                points.add(new Point(x, start.y));
                points.add(new Point(x, end.y));
            } else if (!startHorizontal && !endHorizontal) {
                int y = (start.y + end.y) / 2;
                points.add(new Point(start.x, y));
                points.add(new Point(end.x, y));
            } else if (startHorizontal) {
                // With mixed ends there is a single corner that keeps the start's direction: it
                // lies at the end's x on the start's row.
                points.add(new Point(end.x, start.y));
            } else {
                points.add(new Point(start.x, end.y));
            }
        }
        points.add(end);
        return points;
    }

    private static boolean isHorizontal(double angle) {
        // At exactly 45 degrees cos and sin tie, so the angle counts as horizontal.
        return Math.abs(Math.cos(angle)) >= Math.abs(Math.sin(angle));
    }

    /** The last point of the ray from the centre that is still inside the shape (bisection). */
    private static Point port(Shape shape, double angle) {
        Rectangle2D b = shape.getBounds2D();
        double dx = Math.cos(angle);
        double dy = Math.sin(angle);
        double inside = 0;
        // This is longer than half the bounds' diagonal, so the search starts outside; 20 halvings
        // shrink the gap to about (w+h+1)/2^20.
        double outside = b.getWidth() + b.getHeight() + 1;
        // If the centre is outside the shape, the bounds rectangle is searched instead, so the
        // bisection has an inside start.
        if (!shape.contains(b.getCenterX(), b.getCenterY())) {
            shape = b;
        }
        for (int i = 0; i < 20; i++) {
            double t = (inside + outside) / 2;
            if (shape.contains(b.getCenterX() + t * dx, b.getCenterY() + t * dy)) {
                inside = t;
            } else {
                outside = t;
            }
        }
        Point2D p = new Point2D.Double(b.getCenterX() + inside * dx, b.getCenterY() + inside * dy);
        return new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
    }
}
