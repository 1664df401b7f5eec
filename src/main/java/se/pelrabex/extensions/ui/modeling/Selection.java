package se.pelrabex.extensions.ui.modeling;

import java.awt.Point;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

public interface Selection {

    MTCompleteModel getModel();

    Collection<MTCompleteVertex> getVertices();

    Collection<MTCompleteEdge> getEdges();

    /** The vertex selected last, or null. */
    MTCompleteVertex getLeadSelection();

    boolean isLabelSelection();

    /** The selected control point of the selected edge, or null. */
    Point getEdgeControlPoint();

    /** The selected segment (two points) of the selected edge, or null. */
    Point[] getEdgeSegment();
}
