/*
 * Resizes the selected vertices or, for a label selection, their labels in the current language.
 * Each call reads the recorded layout and applies the full drag offset. Proportions are kept on
 * request, by setting, or by a vertex lock. The dragged sides are snapped to the grid and clamped
 * to a minimum size. Edges attached to the vertices are routed again after each change. Separate
 * methods reset vertices or labels to default sizes.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.Map;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.tools.text.TextPainter;

/**
 * Drag-resize of the selected vertices (or of their labels for a label
 * selection), and reset to default symbol or label sizes.
 */
public class ResizeEdit extends GeometryEdit {

    /**
     * A dragged side can come no closer than this to the opposite side: dragging the west side of
     * a box spanning 100 to 160 past x 152 still leaves it at 152.
     */
    private static final int MIN_SIZE = 8;

    private final boolean snapLabels;
    private final boolean constrainProportions;

    public ResizeEdit(DefaultModelingModel modelingModel, Selection selection, Grid grid, boolean snapLabels,
            boolean constrainProportions, MTRemoteChangeHandler errorHandler) {
        // A label resize leaves vertices and their edges in place, so no edges are recorded;
        // otherwise the edges attached to the vertices are recorded so they can be routed again.
        super(modelingModel, selection, selection.getVertices(),
                selection.isLabelSelection() ? Collections.emptyList() : attached(selection.getVertices()), errorHandler);
        this.snapLabels = snapLabels;
        this.constrainProportions = constrainProportions;
    }

    /** Resizes by the offset from the start of the drag at the given handle. */
    public void resize(Point offset, ModelingModel.Direction direction, Grid grid, boolean keepProportions) {
        MTLanguage lang = modelingModel().getLanguage();
        boolean labels = getSelection().isLabelSelection();
        for (MTCompleteVertex v : before().vertices()) {
            // Reads the recorded rectangle, not the current one, so the offset is always measured
            // from the drag start; a vertex with no label in the current language is skipped.
            Rectangle old = labels ? before().label(v, lang) : before().bounds(v);
            if (old == null) {
                continue;
            }
            // A vertex's proportion lock applies to its symbol only, never to its label.
            boolean proportional = keepProportions || constrainProportions || (!labels && v.isLockedProportions());
            Rectangle r = resized(old, offset, direction, grid, proportional);
            if (labels) {
                v.setLabelBounds(lang, r);
            } else {
                v.setBounds(r);
                if (snapLabels) {
                    followLabels(v, old, r);
                }
            }
        }
        // After a label resize nothing was recorded, so this routes nothing.
        rerouteAll();
    }

    /**
     * Moves only the sides named by the handle, matching WEST/EAST anywhere in the name and
     * NORTH/SOUTH at its start. Example: old (100,100,60,40), EAST handle, offset x 30, grid off:
     * right becomes 190 and width 90; if proportional, the ratio is 1.5, so the height becomes
     * round(90/1.5) = 60, giving (100,100,90,60).
     */
    private static Rectangle resized(Rectangle old, Point offset, ModelingModel.Direction d, Grid grid,
            boolean proportional) {
        int left = old.x;
        int top = old.y;
        int right = old.x + old.width;
        int bottom = old.y + old.height;
        String name = d.name();
        if (name.contains("WEST")) {
            left = Math.min(snap(grid, left + offset.x), right - MIN_SIZE);
        } else if (name.contains("EAST")) {
            right = Math.max(snap(grid, right + offset.x), left + MIN_SIZE);
        }
        if (name.startsWith("NORTH")) {
            top = Math.min(snap(grid, top + offset.y), bottom - MIN_SIZE);
        } else if (name.startsWith("SOUTH")) {
            bottom = Math.max(snap(grid, bottom + offset.y), top + MIN_SIZE);
        }
        Rectangle r = new Rectangle(left, top, right - left, bottom - top);
        if (proportional && old.width > 0 && old.height > 0) {
            double ratio = (double) old.width / old.height;
            boolean horizontal = name.contains("EAST") || name.contains("WEST");
            boolean vertical = name.startsWith("NORTH") || name.startsWith("SOUTH");
            // A side handle sets the size along its own axis. At a corner, the width rules when
            // its implied height is at least the dragged height; otherwise the height rules.
            if (horizontal && (!vertical || r.width / ratio >= r.height)) {
                int h = (int) Math.round(r.width / ratio);
                // When the height comes from the width under a north handle, the bottom stays
                // fixed and the top moves.
                if (name.startsWith("NORTH")) {
                    r.y = bottom - h;
                }
                r.height = h;
            } else {
                int w = (int) Math.round(r.height * ratio);
                // Likewise, a west handle keeps the right side fixed when the width comes from the
                // height.
                if (name.contains("WEST")) {
                    r.x = right - w;
                }
                r.width = w;
            }
        }
        return r;
    }

    /**
     * With the grid off, values pass through unchanged.
     */
    private static int snap(Grid grid, int value) {
        return grid.isOn() ? grid.snap(value) : value;
    }

    /** Keeps the labels at the same place relative to the bottom centre of the vertex. */
    private void followLabels(MTCompleteVertex v, Rectangle old, Rectangle r) {
        // Example: old (100,100,60,40) resized to (100,100,90,60) moves the centre x from 130 to
        // 145 and the bottom from 140 to 160, so the labels shift by (15, 20); the cast truncates
        // fractional centres.
        int dx = (int) (r.getCenterX() - old.getCenterX());
        int dy = (r.y + r.height) - (old.y + old.height);
        before().translateLabels(v, dx, dy);
    }

    /** Gives every label its default size for its title. */
    public void setDefaulLabelSize() {
        // Covers every language with a recorded label; a missing title is measured as an empty
        // string, and no edges are routed again.
        for (MTCompleteVertex v : before().vertices()) {
            for (Map.Entry<MTLanguage, Rectangle> label : before().labels(v).entrySet()) {
                String title = v.getSymbol().getRawTitle(label.getKey());
                v.setLabelBounds(label.getKey(), TextPainter.calculateNewLabelBounds(
                        title == null ? "" : title, v.getLabelFont(), label.getValue(), v.getBounds()));
            }
        }
    }

    /** Gives every vertex the default size of its variant, keeping its centre. */
    public void setDefaultSize() {
        // Keeps the old centre: (100,100,60,40) with a default of 80x50 becomes (90,95,80,50).
        // Labels follow whatever the snapLabels setting is.
        for (MTCompleteVertex v : before().vertices()) {
            Rectangle old = before().bounds(v);
            Dimension size = modelingModel().getDefaultSize(v.getVariant());
            Rectangle r = new Rectangle((int) old.getCenterX() - size.width / 2,
                    (int) old.getCenterY() - size.height / 2, size.width, size.height);
            v.setBounds(r);
            followLabels(v, old, r);
        }
        rerouteAll();
    }
}
