/*
 * Handles a drag-move in one of three ways. With a label selection only the labels move. With no
 * vertex selected but a control point or segment chosen, the matching points move. Otherwise the
 * selected vertices move as one group. Each move call reads the layout recorded at construction
 * and applies the full offset from the drag start, so repeated calls during a drag do not add up.
 * A grid or vertex-guide correction is worked out for the lead vertex and then applied to the
 * whole group. Edges with both ends moved are shifted, and the other recorded edges are routed
 * again.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.snap.Snap;

/**
 * Drag-move of the selected vertices (with their labels and the edges between
 * them), of selected labels, or of a selected edge control point/segment; with
 * grid alignment, snapping to other vertices and label snapping.
 */
public class MoveEdit extends GeometryEdit {

    /**
     * A label's x snaps to the centred position when it is at most this many pixels away: for a
     * vertex at x 100 with width 60 and a label 40 wide, the centred x is 110, so a label dragged
     * to 104 (distance 6) lands on 110.
     */
    private static final int LABEL_SNAP_DISTANCE = 8;

    private final Grid grid;
    private final Snap snap;
    private final boolean snapLabels;
    /**
     * Set by the caller through setMoveStarted and cleared by finishMove; this class only stores
     * it.
     */
    private boolean moveStarted;

    public MoveEdit(DefaultModelingModel modelingModel, Selection selection, Grid grid, Snap snap,
            boolean snapLabels, MTRemoteChangeHandler errorHandler) {
        // The recorded layout covers the selected vertices and the edges from movedEdges, and
        // every move and undo reads from it.
        super(modelingModel, selection, selection.getVertices(), movedEdges(selection), errorHandler);
        this.grid = grid;
        this.snap = snap;
        this.snapLabels = snapLabels;
    }

    /**
     * Selected edges, plus every edge with an end on a selected vertex unless labels are selected;
     * the set drops duplicates and keeps insertion order.
     */
    private static Collection<MTCompleteEdge> movedEdges(Selection selection) {
        Set<MTCompleteEdge> edges = new LinkedHashSet<>(selection.getEdges());
        if (!selection.isLabelSelection()) {
            edges.addAll(attached(selection.getVertices()));
        }
        return edges;
    }

    public boolean isMoveStarted() {
        return moveStarted;
    }

    public void setMoveStarted(boolean moveStarted) {
        this.moveStarted = moveStarted;
    }

    /**
     * Moves everything by the offset from the start of the drag.
     *
     * @param align whether to align the lead vertex to the grid
     */
    public void move(Point offset, boolean align) {
        Selection selection = getSelection();
        // A label selection moves only labels; vertex and edge positions are left as recorded.
        if (selection.isLabelSelection()) {
            moveLabels(offset);
            return;
        }
        // The control-point and segment cases apply only when no vertex is selected; otherwise the
        // vertex move wins.
        if (selection.getVertices().isEmpty() && selection.getEdgeControlPoint() != null) {
            moveControlPoints(offset, new Point[]{selection.getEdgeControlPoint()});
            return;
        }
        if (selection.getVertices().isEmpty() && selection.getEdgeSegment() != null) {
            moveControlPoints(offset, selection.getEdgeSegment());
            return;
        }
        int dx = offset.x;
        int dy = offset.y;
        // Snapping is judged on one vertex; without a lead selection the first vertex in iteration
        // order stands in.
        MTCompleteVertex lead = selection.getLeadSelection();
        if (lead == null && !selection.getVertices().isEmpty()) {
            lead = selection.getVertices().iterator().next();
        }
        if (lead != null) {
            // The lead's recorded bounds plus the offset give where it would land; the correction
            // found for it is added to dx/dy for every vertex, so the group keeps its shape.
            Rectangle r = before().bounds(lead);
            r.translate(dx, dy);
            if (align && grid.isOn()) {
                dx += grid.snap(r.x) - r.x;
                dy += grid.snap(r.y) - r.y;
            } else {
                // Used whenever grid alignment is not both requested and on; the moving vertices
                // are passed so they are not used as their own guides, and the result is (0, 0)
                // when no guide is within range.
                Point correction = snap.snap(r, before().vertices());
                dx += correction.x;
                dy += correction.y;
            }
        }
        for (MTCompleteVertex v : before().vertices()) {
            before().translate(v, dx, dy);
        }
        Collection<MTCompleteVertex> moved = before().vertices();
        for (MTCompleteEdge e : before().edges()) {
            // Any edge not having both ends among the moved vertices, including a selected edge
            // whose ends stay put, is routed again instead of shifted.
            if (!moved.contains(e.getFrom()) || !moved.contains(e.getTo())) {
                reroute(e);
                continue;
            }
            // Both ends moved by the same amount, so the recorded points are shifted by that
            // amount and the edge keeps its shape.
            List<Point> points = before().points(e);
            for (Point p : points) {
                p.translate(dx, dy);
            }
            e.setControlPoints(points);
        }
    }

    /**
     * Only labels in the model's current language move, and vertices with no recorded label in it
     * are skipped; snapping acts on the horizontal position only.
     */
    private void moveLabels(Point offset) {
        MTLanguage lang = modelingModel().getLanguage();
        for (MTCompleteVertex v : before().vertices()) {
            Rectangle label = before().label(v, lang);
            if (label == null) {
                continue;
            }
            label.translate(offset.x, offset.y);
            if (snapLabels) {
                Rectangle b = v.getBounds();
                int centered = b.x + (b.width - label.width) / 2;
                if (Math.abs(label.x - centered) <= LABEL_SNAP_DISTANCE) {
                    label.x = centered;
                }
            }
            v.setLabelBounds(lang, label);
        }
    }

    /**
     * Points are matched by coordinates against every recorded edge, and break keeps a point from
     * being shifted twice when it equals more than one moved point.
     */
    private void moveControlPoints(Point offset, Point[] moved) {
        for (MTCompleteEdge e : before().edges()) {
            List<Point> points = before().points(e);
            for (Point p : points) {
                for (Point m : moved) {
                    if (p.equals(m)) {
                        p.translate(offset.x, offset.y);
                        break;
                    }
                }
            }
            e.setControlPoints(points);
        }
    }

    /** Ends the drag; the current layout is the result of the edit. */
    public void finishMove() {
        // Only clears the flag; the current layout is left in place, and undo reads it at that
        // point.
        moveStarted = false;
    }

    /** Moves every vertex to the nearest grid position. */
    public void alignToGrid() {
        // Each vertex moves from its recorded bounds by the difference to grid.snap, without
        // checking whether the grid is on; the recorded edges are then routed again.
        for (MTCompleteVertex v : new ArrayList<>(before().vertices())) {
            Rectangle r = before().bounds(v);
            before().translate(v, grid.snap(r.x) - r.x, grid.snap(r.y) - r.y);
        }
        rerouteAll();
    }
}
