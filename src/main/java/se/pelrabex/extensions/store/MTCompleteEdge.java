/*
 * A connector between two vertices of a loaded diagram, exposed as a store object: its ends and
 * type, routed path and control points, titles and translation flags per language, and label and
 * line formatting. save writes synchronously and throws MTRemoteChangeException when another
 * user's concurrent change collides. queueSave instead takes an MTRemoteChangeHandler that
 * receives the errors of the asynchronous write.
 */
package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;

/**
 * A connector between two vertices: routing, path, title/label per language, formatting, translation flags.
 */
public interface MTCompleteEdge extends MTEdgeHeader {

    long getID();

    MTCompleteModel getModel();

    MTCompleteVertex getFrom();

    MTCompleteVertex getTo();

    /** Sets both ends (reversing swaps them). */
    void setEnds(MTCompleteVertex from, MTCompleteVertex to);

    EdgeType getType();

    void setType(EdgeType type);

    boolean isVisible();

    MTEdgePath getPath();

    /** Replaces the control points between the two ends. */
    void setControlPoints(List<Point> points);

    String getTitle();

    String getTitle(MTLanguage language);

    void setTitle(MTLanguage language, String title);

    boolean isTranslated(MTLanguage language);

    void setTranslated(MTLanguage language, boolean translated);

    Rectangle getLabelBounds();

    void setLabelBounds(Rectangle bounds);

    boolean isLabelAlongLine();

    void setLabelAlongLine(boolean alongLine);

    Color getLabelColor();

    void setLabelColor(Color color);

    Font getLabelFont();

    void setLabelFont(Font font);

    BasicStroke getStroke();

    void setStroke(BasicStroke stroke);

    Color getStrokeColor();

    void setStrokeColor(Color color);

    /**
     * The router that computes the default control points of a new edge between the two end
     * outlines.
     */
    EdgeRouter getEdgeRouter();

    void setEdgeRouter(EdgeRouter router);

    boolean isHideArrows();

    void setHideArrows(boolean hide);

    void save() throws MTRemoteChangeException;

    void queueSave(MTRemoteChangeHandler handler);
}
