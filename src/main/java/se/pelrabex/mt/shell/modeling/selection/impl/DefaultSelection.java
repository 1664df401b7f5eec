/*
 * Holds one snapshot of a canvas selection: the selection model that made it, the model, the lead
 * vertex, the selected vertices and edges, a label-selection flag, and an optional edge control
 * point and segment. The constructor copies the collections into unmodifiable lists and copies the
 * point and the array. The point and array getters copy again on every call. The lead, model and
 * owner are stored as given.
 */
package se.pelrabex.mt.shell.modeling.selection.impl;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;

/**
 * Immutable canvas selection value.
 */
public class DefaultSelection implements Selection {

    private final DefaultSelectionModel selectionModel;
    private final MTCompleteModel model;
    private final boolean labelSelection;
    private final MTCompleteVertex lead;
    private final Collection<MTCompleteVertex> vertices;
    private final Collection<MTCompleteEdge> edges;
    private final Point edgeControlPoint;
    private final Point[] edgeSegment;

    public DefaultSelection(DefaultSelectionModel selectionModel, MTCompleteModel model, boolean labelSelection,
            MTCompleteVertex lead, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges,
            Point edgeControlPoint, Point[] edgeSegment) {
        this.selectionModel = selectionModel;
        this.model = model;
        this.labelSelection = labelSelection;
        this.lead = lead;
        // Copying before wrapping keeps later changes to the caller's collection from showing
        // here; order and duplicates are kept, and a null collection makes the ArrayList
        // constructor throw NullPointerException.
        this.vertices = Collections.unmodifiableList(new ArrayList<>(vertices));
        this.edges = Collections.unmodifiableList(new ArrayList<>(edges));
        this.edgeControlPoint = edgeControlPoint == null ? null : new Point(edgeControlPoint);
        // clone copies only the array, so its Point elements are the same objects as the caller's.
        this.edgeSegment = edgeSegment == null ? null : edgeSegment.clone();
    }

    public DefaultSelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public MTCompleteModel getModel() {
        return model;
    }

    @Override
    public Collection<MTCompleteVertex> getVertices() {
        return vertices;
    }

    @Override
    public Collection<MTCompleteEdge> getEdges() {
        return edges;
    }

    @Override
    public MTCompleteVertex getLeadSelection() {
        return lead;
    }

    @Override
    public boolean isLabelSelection() {
        return labelSelection;
    }

    @Override
    public Point getEdgeControlPoint() {
        // Returns a fresh copy each time, so a caller that moves the returned point leaves this
        // selection unchanged.
        return edgeControlPoint == null ? null : new Point(edgeControlPoint);
    }

    @Override
    public Point[] getEdgeSegment() {
        return edgeSegment == null ? null : edgeSegment.clone();
    }

    public boolean isEmpty() {
        // Only vertices and edges count, so a selection that has a control point or segment but no
        // vertices or edges still reports empty.
        return vertices.isEmpty() && edges.isEmpty();
    }
}
