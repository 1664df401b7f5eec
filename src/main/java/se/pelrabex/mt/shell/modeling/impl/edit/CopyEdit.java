/*
 * Snapshots vertices and the edges joining them at construction. doCopy then creates the copies,
 * offset so that the union of the originals' bounds starts at location. Subclasses pick through
 * symbolFor which symbol each copy shows, and within one doCopy it is called at most once per
 * distinct original symbol. Undo and redo defer to removeElements and restoreElements.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Pastes copies of vertices (and of the edges between them) with their top
 * left corner at a location.
 */
abstract class CopyEdit extends StructureEdit {

    /**
     * vertexStates and originals are filled in the same loop, so index i in one matches index i in
     * the other.
     */
    private final List<VertexState> vertexStates = new ArrayList<>();
    private final List<MTCompleteVertex> originals = new ArrayList<>();
    private final List<EdgeState> edgeStates = new ArrayList<>();
    private final Point location;

    CopyEdit(DefaultModelingModel modelingModel, Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point location, MTRemoteChangeHandler errorHandler) {
        super(modelingModel, errorHandler);
        this.location = location;
        // A LinkedHashSet keeps first-seen order and drops an edge that is both passed in and
        // found again through a vertex's model.
        Set<MTCompleteEdge> copied = new LinkedHashSet<>(edges);
        for (MTCompleteVertex v : vertices) {
            vertexStates.add(new VertexState(v));
            originals.add(v);
            // Every edge of the model with both ends among the vertices is added, so edges between
            // copied vertices are included even when not passed in.
            v.getModel().getEdges().stream()
                    .filter(e -> vertices.contains(e.getFrom()) && vertices.contains(e.getTo()))
                    .forEach(copied::add);
        }
        for (MTCompleteEdge e : copied) {
            // Passed-in edges with an end outside the vertices are dropped, because their copy
            // would have no copied end to attach to.
            if (vertices.contains(e.getFrom()) && vertices.contains(e.getTo())) {
                edgeStates.add(new EdgeState(e));
            }
        }
    }

    /** The symbol the copy of a vertex shows. */
    abstract MTCompleteSymbol symbolFor(MTCompleteSymbol original);

    public void doCopy() {
        Rectangle area = null;
        for (MTCompleteVertex v : originals) {
            // The area uses the originals' current bounds; for example, (10,10,20,20) and
            // (50,30,20,20) give (10,10,60,40), and with location (100,100) every copy moves by
            // (90,90).
            area = area == null ? new Rectangle(v.getBounds()) : area.union(v.getBounds());
        }
        // With no vertices, nothing is pasted.
        if (area == null) {
            return;
        }
        int dx = location.x - area.x;
        int dy = location.y - area.y;
        Map<MTCompleteVertex, MTCompleteVertex> copies = new HashMap<>();
        Map<MTCompleteSymbol, MTCompleteSymbol> symbols = new HashMap<>();
        for (int i = 0; i < originals.size(); i++) {
            VertexState state = vertexStates.get(i);
            // Caching by original symbol means vertices that share a symbol get one result from
            // symbolFor.
            MTCompleteSymbol shown = symbols.computeIfAbsent(state.symbol, this::symbolFor);
            MTCompleteVertex copy = state.create(model(), shown, dx, dy);
            copies.put(originals.get(i), copy);
            added(copy);
        }
        for (EdgeState state : edgeStates) {
            // Edge ends are looked up by their original vertices, which the filter at construction
            // keeps among the copied ones.
            added(state.create(model(), copies.get(state.from), copies.get(state.to), dx, dy));
        }
    }

    @Override
    protected void applyUndo() {
        removeElements();
    }

    @Override
    protected void applyRedo() {
        restoreElements();
    }
}
