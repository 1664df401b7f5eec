/*
 * Holds only the Direction enum of four screen directions, and cannot be instantiated.
 */
package se.pelrabex.mt.tools.geom;

public class ShapeTools {

    public enum Direction {
        UP, DOWN, LEFT, RIGHT
    }

    private ShapeTools() {
    }
}
