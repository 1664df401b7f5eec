/*
 * Holds one EDGES row of a loaded model. The constructor reads type, end vertex ids and the
 * encoded point list from a result set laid out as SELECT. Titles, label bounds, stroke, colour
 * and router live in the PROPS text inherited from Element. Both ends are looked up in the owning
 * model's in-memory vertices, so an end that is not found there makes the edge invisible. Setters
 * change memory only; save writes the columns and PROPS back and notifies the model.
 */
package se.pelrabex.store.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.EdgeType;

/**
 * An edge row: POINTS is the whole routed path ("x,y;x,y"), titles and formatting live in PROPS.
 */
final class EdgeImpl extends Element implements MTCompleteEdge {

    /**
     * Column order is positional: Element's constructor reads columns 1 to 3 and this constructor
     * reads 4 to 7.
     */
    static final String SELECT = "SELECT ID, UUID, PROPS, TYPE_ID, FROM_ID, TO_ID, POINTS FROM EDGES";

    private String typeId;
    private long fromId;
    private long toId;
    private List<Point> points;

    EdgeImpl(ModelImpl model, ResultSet rs) throws SQLException {
        super(model, rs);
        typeId = rs.getString(4);
        fromId = rs.getLong(5);
        toId = rs.getLong(6);
        points = decode(rs.getString(7));
    }

    /**
     * Points are joined as x,y pairs separated by semicolons, so (10,20) and (30,40) become
     * "10,20;30,40". Null or empty input gives "".
     */
    static String encode(List<Point> points) {
        StringBuilder sb = new StringBuilder();
        if (points != null) {
            for (Point p : points) {
                sb.append(sb.length() > 0 ? ";" : "").append(p.x).append(',').append(p.y);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses encode: "10,20;30,40" yields two points, and null or "" yields an empty list. Each
     * part must be two integers joined by a comma, or parsing throws.
     */
    static List<Point> decode(String text) {
        List<Point> result = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            for (String p : text.split(";")) {
                String[] xy = p.split(",");
                result.add(new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])));
            }
        }
        return result;
    }

    @Override
    public MTCompleteVertex getFrom() {
        return model.vertex(fromId);
    }

    @Override
    public MTCompleteVertex getTo() {
        return model.vertex(toId);
    }

    @Override
    public void setEnds(MTCompleteVertex from, MTCompleteVertex to) {
        // Only the ids are kept; getFrom and getTo look the vertices up in the model again on each
        // call.
        fromId = from.getID();
        toId = to.getID();
    }

    @Override
    public EdgeType getType() {
        return Types.edgeType(typeId);
    }

    @Override
    public void setType(EdgeType type) {
        typeId = type.getID();
    }

    @Override
    public boolean isVisible() {
        // A null end means that id matched none of the model's loaded vertices.
        return getFrom() != null && getTo() != null;
    }

    @Override
    public MTEdgePath getPath() {
        // Copies the stored points so the fallback below never changes them. With fewer than two
        // stored points and both ends present, the path becomes a straight line between the
        // centres of the two vertex bounds. For example, bounds (0,0,100,50) and (200,0,100,50)
        // give the path (50,25) to (250,25).
        List<Point> path = new ArrayList<>(points);
        if (path.size() < 2 && isVisible()) {
            path.clear();
            Rectangle a = getFrom().getBounds();
            Rectangle b = getTo().getBounds();
            path.add(new Point((int) a.getCenterX(), (int) a.getCenterY()));
            path.add(new Point((int) b.getCenterX(), (int) b.getCenterY()));
        }
        return new MTEdgePath() {
            @Override
            public boolean contains(Point p) {
                return getSegment(p).length == 2;
            }

            @Override
            public Point[] getSegment(Point p) {
                // Returns the first segment that lies at most 4 pixels from p. No match gives an
                // empty array, which contains reads as a miss, and a path with fewer than two
                // points has no segments at all.
                for (int i = 1; i < path.size(); i++) {
                    Point a = path.get(i - 1);
                    Point b = path.get(i);
                    if (Line2D.ptSegDist(a.x, a.y, b.x, b.y, p.x, p.y) <= 4) {
                        return new Point[]{a, b};
                    }
                }
                return new Point[0];
            }

            @Override
            public List<Point> getControlPoints() {
                // Edits to this list reach the edge only if the list is passed back through
                // setControlPoints.
                return path;
            }
        };
    }

    @Override
    public void setControlPoints(List<Point> controlPoints) {
        points = new ArrayList<>(controlPoints);
    }

    @Override
    public String getTitle() {
        MTLanguage language = model.store.getCurrentLanguage();
        // Falls back to "" when there is no current language or no title is stored for it.
        String title = language != null ? getTitle(language) : null;
        return title != null ? title : "";
    }

    @Override
    public String getTitle(MTLanguage language) {
        // Titles are kept per language id under keys such as title.3 for the language with id 3.
        return props.get("title." + language.getID());
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
        props.set("title." + language.getID(), title);
    }

    @Override
    public boolean isTranslated(MTLanguage language) {
        return props.bool("translated." + language.getID(), false);
    }

    @Override
    public void setTranslated(MTLanguage language, boolean translated) {
        props.set("translated." + language.getID(), translated);
    }

    @Override
    public Rectangle getLabelBounds() {
        Rectangle r = props.rect("label");
        // With no stored label rectangle, an 80 by 16 box is centred on the middle control point.
        // For points (0,0), (100,0) and (100,100), index 1 gives (100,0), so the box is
        // (60,-8,80,16). An empty path centres the box on the origin.
        if (r == null) {
            List<Point> path = getPath().getControlPoints();
            Point mid = path.isEmpty() ? new Point() : path.get(path.size() / 2);
            r = new Rectangle(mid.x - 40, mid.y - 8, 80, 16);
        }
        return r;
    }

    @Override
    public void setLabelBounds(Rectangle bounds) {
        props.setRect("label", bounds);
    }

    @Override
    public boolean isLabelAlongLine() {
        return props.bool("labelAlongLine", false);
    }

    @Override
    public void setLabelAlongLine(boolean alongLine) {
        props.set("labelAlongLine", alongLine);
    }

    @Override
    public BasicStroke getStroke() {
        return props.stroke("stroke");
    }

    @Override
    public void setStroke(BasicStroke stroke) {
        props.setStroke("stroke", stroke);
    }

    @Override
    public Color getStrokeColor() {
        return props.color("strokeColor", Color.DARK_GRAY);
    }

    @Override
    public void setStrokeColor(Color color) {
        props.setColor("strokeColor", color);
    }

    @Override
    public EdgeRouter getEdgeRouter() {
        return Types.router(props.get("router"));
    }

    @Override
    public void setEdgeRouter(EdgeRouter router) {
        // The router is stored by its id, which Types.router resolves again on read.
        props.set("router", router != null ? router.getID() : null);
    }

    @Override
    public boolean isHideArrows() {
        return props.bool("hideArrows", false);
    }

    @Override
    public void setHideArrows(boolean hide) {
        props.set("hideArrows", hide);
    }

    @Override
    public void save() {
        // The values must follow the placeholder order. Element.save appends PROPS and the row id
        // after them.
        save("EDGES", "TYPE_ID=?, FROM_ID=?, TO_ID=?, POINTS=?", typeId, fromId, toId, encode(points));
    }

    @Override
    public String toString() {
        return "Edge " + id + " " + typeId + " " + fromId + "->" + toId;
    }
}
