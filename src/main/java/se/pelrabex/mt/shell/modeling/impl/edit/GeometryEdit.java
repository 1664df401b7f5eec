package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * An edit of positions and sizes: remembers the layout before the edit,
 * takes the layout after it on the first undo, and saves the touched elements.
 */
abstract class GeometryEdit extends ModelingEdit {

    private final Geometry before;
    private Geometry after;

    GeometryEdit(DefaultModelingModel modelingModel, Selection selection,
            Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges,
            MTRemoteChangeHandler errorHandler) {
        super(modelingModel, selection, errorHandler);
        this.before = new Geometry(vertices, edges);
    }

    Geometry before() {
        return before;
    }

    /** The edges of the vertices' model that have an end among them. */
    static Collection<MTCompleteEdge> attached(Collection<MTCompleteVertex> vertices) {
        Set<MTCompleteEdge> edges = new LinkedHashSet<>();
        if (!vertices.isEmpty()) {
            for (MTCompleteEdge e : vertices.iterator().next().getModel().getEdges()) {
                if (vertices.contains(e.getFrom()) || vertices.contains(e.getTo())) {
                    edges.add(e);
                }
            }
        }
        return edges;
    }

    /** Routes the edge anew with its router (its ends have moved or changed size). */
    static void reroute(MTCompleteEdge e) {
        List<Point> routed = EdgeRouting.route(e);
        if (routed != null) {
            e.setControlPoints(routed);
        }
    }

    void rerouteAll() {
        before.edges().forEach(GeometryEdit::reroute);
    }

    /** Back to the layout before the edit (cancelling a drag). */
    public void resetOldValues() {
        before.restore();
    }

    @Override
    public void save() {
        for (MTCompleteVertex v : before.vertices()) {
            v.queueSave(errorHandler());
        }
        for (MTCompleteEdge e : before.edges()) {
            e.queueSave(errorHandler());
        }
    }

    @Override
    protected void applyUndo() {
        if (after == null) {
            after = new Geometry(before.vertices(), before.edges());
        }
        before.restore();
    }

    @Override
    protected void applyRedo() {
        after.restore();
    }

    @Override
    protected int changeType() {
        return 11;
    }
}
