/*
 * Turns store vertices and edges into Drawable objects that a renderer queries part by part. Each
 * getDrawable call wraps the element in a fresh VertexDrawable or EdgeDrawable, which reads the
 * element's type, colours and path at every query instead of caching them. Both share
 * PlainDrawable's defaults of no text, images or shadow. A vertex has one part whose shape comes
 * from symbolShape by type ID. An edge has a line part and, unless its arrows are hidden or it is
 * a relation, a filled head part whose direction follows the last path segment.
 */
package se.pelrabex.mt.core.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Plain drawables: one shape per vertex (rectangle, rounded rectangle, ellipse or diamond by symbol
 * type; the title is the vertex label, painted by the renderer) and, for edges, the line and an arrow head.
 */
public class PlainDrawableFactory implements DrawableFactory {

    /**
     * Fill of every vertex that is not a text; vertex border colours and edge colours fall back to
     * LINE when the element sets none.
     */
    private static final Color FILL = new Color(245, 247, 250);
    private static final Color LINE = new Color(90, 90, 90);
    /**
     * Length in pixels of the two sides of an edge's arrow head.
     */
    private static final int ARROW = 10;

    @Override
    public Drawable getDrawable(MTCompleteVertex vertex) {
        return new VertexDrawable(vertex);
    }

    @Override
    public Drawable getDrawable(MTCompleteEdge edge) {
        return new EdgeDrawable(edge);
    }

    /**
     * Picks the outline by symbol type ID, sized to fill the bounds. Any other ID, such as TEXT or
     * CONCEPT, gets a plain copy of the bounds. A null ID fails in the string switch with a
     * NullPointerException.
     */
    static Shape symbolShape(String typeId, Rectangle b) {
        switch (typeId) {
            case "ACTIVITY":
                return new RoundRectangle2D.Double(b.x, b.y, b.width, b.height, 16, 16);
            case "EVENT":
                return new Ellipse2D.Double(b.x, b.y, b.width, b.height);
            case "DECISION":
                // Diamond through the midpoints of the four sides of the bounds; for example,
                // bounds (0,0,80,80) give (40,0), (80,40), (40,80) and (0,40).
                Path2D.Double d = new Path2D.Double();
                d.moveTo(b.getCenterX(), b.y);
                d.lineTo(b.getMaxX(), b.getCenterY());
                d.lineTo(b.getCenterX(), b.getMaxY());
                d.lineTo(b.x, b.getCenterY());
                d.closePath();
                return d;
            default:
                return new Rectangle(b);
        }
    }

    /** Base with the defaults of a plain, text-less drawable. */
    private abstract static class PlainDrawable implements Drawable {

        @Override
        public boolean isPaintTransformable(PaintMode paintMode, int index) {
            return false;
        }

        @Override
        public boolean useHyphenation(int index) {
            return false;
        }

        @Override
        public boolean hasShadow() {
            return false;
        }

        @Override
        public boolean isFillImage(int index) {
            return false;
        }

        @Override
        public BufferedImage getFillImage(int index, MTLanguage language) {
            return null;
        }

        @Override
        public boolean hasText(int index) {
            return false;
        }

        @Override
        public String getText(int index, MTLanguage language) {
            return null;
        }

        @Override
        public Font getTextFont(int index) {
            return null;
        }

        @Override
        public TextDirection getTextDirection(int index) {
            return TextDirection.HORIZONTAL;
        }

        @Override
        public TextHorizontalAlign getTextHorizontalAlign(int index) {
            return TextHorizontalAlign.CENTER;
        }

        @Override
        public TextVerticalAlign getTextVerticalAlign(int index) {
            return TextVerticalAlign.MIDDLE;
        }
    }

    private static final class VertexDrawable extends PlainDrawable {

        private final MTCompleteVertex vertex;

        VertexDrawable(MTCompleteVertex vertex) {
            this.vertex = vertex;
        }

        /**
         * Text vertices get no fill, no stroke paint and no border, so they paint nothing of their
         * own.
         */
        private boolean isText() {
            return "TEXT".equals(vertex.getType().getID());
        }

        @Override
        public String getId() {
            // The prefixes keep vertex and edge drawable IDs apart even if a vertex and an edge
            // share a UUID.
            return "plain-vertex-" + vertex.getUUID();
        }

        @Override
        public Shape getOutline(Rectangle bounds) {
            return symbolShape(vertex.getType().getID(), bounds);
        }

        @Override
        public int getShapeCount(Rectangle bounds) {
            return 1;
        }

        @Override
        public Shape getShape(int index, Rectangle bounds) {
            return getOutline(bounds);
        }

        @Override
        public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
            if (isText()) {
                return null;
            }
            switch (paintMode) {
                case FILL:
                    return FILL;
                case STROKE:
                    return vertex.getBorderColor() != null ? vertex.getBorderColor() : LINE;
                default:
                    return null;
            }
        }

        @Override
        public boolean isBorder(int index) {
            return !isText();
        }

        @Override
        public Stroke getStroke(int index) {
            // Unlike the paint, the stroke is also returned for text vertices; the vertex's own
            // border stroke wins over a 1.5 wide default.
            return vertex.getBorderStroke() != null ? vertex.getBorderStroke() : new BasicStroke(1.5f);
        }
    }

    /** Part 0: the polyline through the control points; part 1: the arrow head at the end. */
    private static final class EdgeDrawable extends PlainDrawable {

        private final MTCompleteEdge edge;

        EdgeDrawable(MTCompleteEdge edge) {
            this.edge = edge;
        }

        /**
         * There is no head for edges with hidden arrows or of the RELATION type, and getShapeCount
         * then reports only the line part.
         */
        private boolean hasArrow() {
            return !edge.isHideArrows() && !"RELATION".equals(edge.getType().getID());
        }

        @Override
        public String getId() {
            return "plain-edge-" + edge.getUUID();
        }

        @Override
        public Shape getOutline(Rectangle bounds) {
            return getShape(0, bounds);
        }

        @Override
        public int getShapeCount(Rectangle bounds) {
            return hasArrow() ? 2 : 1;
        }

        /**
         * Rebuilds the path from the edge's current control points on each call; with fewer than
         * two points, both parts are an empty path.
         */
        @Override
        public Shape getShape(int index, Rectangle bounds) {
            List<Point> points = edge.getPath().getControlPoints();
            Path2D.Double path = new Path2D.Double();
            if (points.size() < 2) {
                return path;
            }
            // Index 0 yields the polyline; any other index yields the head at the last point.
            Point last = points.get(points.size() - 1);
            if (index == 0) {
                path.moveTo(points.get(0).x, points.get(0).y);
                for (Point p : points.subList(1, points.size())) {
                    path.lineTo(p.x, p.y);
                }
                return path;
            }
            Point prev = points.get(points.size() - 2);
            // This is the direction of the last segment. The head's two back corners lie ARROW px
            // behind the tip, turned 0.4 rad to either side of it. For a segment heading right (a
            // = 0) and ending at (100,50), they are about (90.8,53.9) and (90.8,46.1).
            double a = Math.atan2(last.y - prev.y, last.x - prev.x);
            path.moveTo(last.x, last.y);
            path.lineTo(last.x - ARROW * Math.cos(a - 0.4), last.y - ARROW * Math.sin(a - 0.4));
            path.lineTo(last.x - ARROW * Math.cos(a + 0.4), last.y - ARROW * Math.sin(a + 0.4));
            path.closePath();
            return path;
        }

        private Color color() {
            return edge.getStrokeColor() != null ? edge.getStrokeColor() : LINE;
        }

        @Override
        public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
            switch (paintMode) {
                case FILL:
                    // Only the head is filled; the line part gets no fill, and both parts are
                    // stroked in the edge colour.
                    return index == 1 ? color() : null;
                case STROKE:
                    return color();
                default:
                    return null;
            }
        }

        @Override
        public boolean isBorder(int index) {
            return false;
        }

        @Override
        public Stroke getStroke(int index) {
            // The edge's own stroke applies only to the line. The head always gets a solid 1.5
            // stroke, so a dashed edge stroke does not break up the head's outline.
            return index == 0 && edge.getStroke() != null ? edge.getStroke() : new BasicStroke(1.5f);
        }
    }
}
