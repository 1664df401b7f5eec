/*
 * Captures an edge's ends, type, control points, router, per-language titles and translated flags,
 * and label and stroke styling. create can later rebuild the edge in a model with new ends and an
 * offset. from and to stay package-visible so CopyEdit can map the original ends to their copies.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.EdgeType;

/**
 * Everything needed to connect an edge again (after its removal, or as a copy).
 */
final class EdgeState {

    final MTCompleteVertex from;
    final MTCompleteVertex to;
    private final EdgeType type;
    private final List<Point> points;
    private final EdgeRouter router;
    private final Map<MTLanguage, String> titles = new HashMap<>();
    private final Map<MTLanguage, Boolean> translated = new HashMap<>();
    private final Rectangle labelBounds;
    private final boolean labelAlongLine;
    private final Color labelColor;
    private final Font labelFont;
    private final BasicStroke stroke;
    private final Color strokeColor;
    private final boolean hideArrows;

    EdgeState(MTCompleteEdge e) {
        from = e.getFrom();
        to = e.getTo();
        type = e.getType();
        // The control points are deep-copied so later changes to the edge do not alter the
        // snapshot.
        points = Geometry.copy(e.getPath().getControlPoints());
        router = e.getEdgeRouter();
        // Titles and flags are captured only for the languages current at this moment; a language
        // added later gets nothing from create.
        for (MTLanguage lang : ExtensionFramework.getStore().getCurrentLanguages()) {
            titles.put(lang, e.getTitle(lang));
            translated.put(lang, e.isTranslated(lang));
        }
        // The label bounds are copied when present and otherwise stay null.
        labelBounds = e.getLabelBounds() == null ? null : new Rectangle(e.getLabelBounds());
        labelAlongLine = e.isLabelAlongLine();
        labelColor = e.getLabelColor();
        labelFont = e.getLabelFont();
        stroke = e.getStroke();
        strokeColor = e.getStrokeColor();
        hideArrows = e.isHideArrows();
    }

    /** Connects the given ends in the model with this state, moved by (dx, dy). */
    MTCompleteEdge create(MTCompleteModel model, MTCompleteVertex newFrom, MTCompleteVertex newTo, int dx, int dy) {
        // Copying again lets create run several times from one state, each call with its own
        // points; a point (10,20) with offset (5,-5) becomes (15,15).
        List<Point> moved = Geometry.copy(points);
        for (Point p : moved) {
            p.translate(dx, dy);
        }
        MTCompleteEdge e = model.addEdge(type, newFrom, newTo, moved);
        e.setEdgeRouter(router);
        for (Map.Entry<MTLanguage, String> title : titles.entrySet()) {
            // Null titles are skipped, but the translated flag is set for every captured language.
            if (title.getValue() != null) {
                e.setTitle(title.getKey(), title.getValue());
            }
            e.setTranslated(title.getKey(), translated.get(title.getKey()));
        }
        // Label bounds are moved by the same offset only when some were captured; otherwise they
        // stay as addEdge made them.
        if (labelBounds != null) {
            Rectangle r = new Rectangle(labelBounds);
            r.translate(dx, dy);
            e.setLabelBounds(r);
        }
        e.setLabelAlongLine(labelAlongLine);
        e.setLabelColor(labelColor);
        e.setLabelFont(labelFont);
        e.setStroke(stroke);
        e.setStrokeColor(strokeColor);
        e.setHideArrows(hideArrows);
        return e;
    }
}
