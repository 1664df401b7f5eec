/*
 * Snapshots the bounds and per-language label bounds of vertices and the control points of edges,
 * copying Rectangles and Points both when storing and when handing them out. Edits read positions
 * through bounds and points, move vertices relative to the snapshot with translate and
 * translateLabels, and put everything back with restore. Vertices and edges are iterated in the
 * order of the given collections.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Snapshot of the layout of some vertices (bounds, label bounds per language)
 * and edges (control points) that can be restored.
 */
final class Geometry {

    /**
     * LinkedHashMaps keep the input order for vertices() and edges(); labels is only looked up by
     * vertex.
     */
    private final Map<MTCompleteVertex, Rectangle> bounds = new LinkedHashMap<>();
    private final Map<MTCompleteVertex, Map<MTLanguage, Rectangle>> labels = new HashMap<>();
    private final Map<MTCompleteEdge, List<Point>> points = new LinkedHashMap<>();

    Geometry(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        for (MTCompleteVertex v : vertices) {
            bounds.put(v, new Rectangle(v.getBounds()));
            Map<MTLanguage, Rectangle> perLanguage = new HashMap<>();
            // Languages whose label bounds are null are left out, so translateLabels and restore
            // leave those labels as they are.
            for (MTLanguage lang : v.getLanguages()) {
                Rectangle r = v.getLabelBounds(lang);
                if (r != null) {
                    perLanguage.put(lang, new Rectangle(r));
                }
            }
            labels.put(v, perLanguage);
        }
        for (MTCompleteEdge e : edges) {
            points.put(e, copy(e.getPath().getControlPoints()));
        }
    }

    static List<Point> copy(List<Point> list) {
        List<Point> result = new ArrayList<>(list.size());
        for (Point p : list) {
            result.add(new Point(p));
        }
        return result;
    }

    Rectangle bounds(MTCompleteVertex v) {
        // A fresh copy is returned, so callers such as AlignEdit can change it freely.
        return new Rectangle(bounds.get(v));
    }

    Rectangle label(MTCompleteVertex v, MTLanguage lang) {
        Rectangle r = labels.get(v).get(lang);
        return r == null ? null : new Rectangle(r);
    }

    Map<MTLanguage, Rectangle> labels(MTCompleteVertex v) {
        // Unlike the other getters, this returns the stored per-language map itself rather than a
        // copy.
        return labels.get(v);
    }

    List<Point> points(MTCompleteEdge e) {
        // Each call returns new Points, so callers can edit them in place before setting them.
        return copy(points.get(e));
    }

    Collection<MTCompleteVertex> vertices() {
        return bounds.keySet();
    }

    Collection<MTCompleteEdge> edges() {
        return points.keySet();
    }

    /** Places the vertex and its labels at their snapshot position moved by (dx, dy). */
    void translate(MTCompleteVertex v, int dx, int dy) {
        // Example: snapshot bounds (10,10,20,20) with an offset of (5,0) give (15,10,20,20),
        // wherever the vertex is now.
        Rectangle r = bounds(v);
        r.translate(dx, dy);
        v.setBounds(r);
        translateLabels(v, dx, dy);
    }

    void translateLabels(MTCompleteVertex v, int dx, int dy) {
        // Offsets apply to the snapshot label bounds, so repeated calls with the same offset do
        // not add up.
        for (Map.Entry<MTLanguage, Rectangle> label : labels.get(v).entrySet()) {
            Rectangle r = new Rectangle(label.getValue());
            r.translate(dx, dy);
            v.setLabelBounds(label.getKey(), r);
        }
    }

    void restore() {
        // New copies are set on each restore, so the same snapshot can be restored again on later
        // undo or redo.
        for (Map.Entry<MTCompleteVertex, Rectangle> entry : bounds.entrySet()) {
            MTCompleteVertex v = entry.getKey();
            v.setBounds(new Rectangle(entry.getValue()));
            for (Map.Entry<MTLanguage, Rectangle> label : labels.get(v).entrySet()) {
                v.setLabelBounds(label.getKey(), new Rectangle(label.getValue()));
            }
        }
        for (Map.Entry<MTCompleteEdge, List<Point>> entry : points.entrySet()) {
            entry.getKey().setControlPoints(copy(entry.getValue()));
        }
    }
}
