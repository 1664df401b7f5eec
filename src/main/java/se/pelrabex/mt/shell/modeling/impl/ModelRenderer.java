/*
 * Static painting shared by the canvas: ModelingCanvas uses area for its preferred size and paint
 * in paintComponent. Each pass works on a copy of the Graphics2D and disposes it, so the hints,
 * composites and strokes set here never reach the caller. The package-level paint helper turns a
 * Drawable into fills, outlines and text, and the layer, edge and decoration passes all reuse it.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.tools.text.TextPainter;

/**
 * Paints a model as the canvas and the image exporters show it: the visible
 * layers in their order and opacity, the vertices by z-order with their titles
 * in the given language, the edges with their titles, then the decorations.
 */
public final class ModelRenderer {

    /**
     * Padding on every side of the area result. With nothing visible, area returns
     * (-20,-20,40,40), which is the empty rectangle at the origin grown by 20.
     */
    private static final int MARGIN = 20;

    private ModelRenderer() {
    }

    /** The part of the plane the visible model takes up, with a margin. */
    public static Rectangle area(ModelingModel model) {
        // area stays null until the first item, so the first bounds seed the union instead of
        // pulling the origin into it.
        Rectangle area = null;
        for (MTCompleteVertex v : model.getVisibleVertices()) {
            area = area == null ? v.getBounds() : area.union(v.getBounds());
            // Outer labels stick out of the vertex, so they widen the area; centred labels are
            // left out.
            if (model.isLabelVisible(v) && !v.isCenterLabel()) {
                area = area.union(v.getLabelBounds());
            }
        }
        for (MTCompleteEdge e : model.getVisibleEdges()) {
            // Edges contribute only their control points, each as a zero-size rectangle.
            for (Point p : e.getPath().getControlPoints()) {
                area = area == null ? new Rectangle(p) : area.union(new Rectangle(p));
            }
        }
        if (area == null) {
            area = new Rectangle();
        }
        area.grow(MARGIN, MARGIN);
        return area;
    }

    public static void paint(Graphics2D graphics, ModelingModel model, MTLanguage language) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Collection<MTCompleteVertex> visible = model.getVisibleVertices();
        List<MTCompleteLayer> layers = new ArrayList<>(model.getVisibleLayers());
        // Ascending layer-type z-order, so a layer with a higher z-order is drawn later and covers
        // the ones before it.
        layers.sort(Comparator.comparingInt(l -> l.getLayerType().getZOrder()));
        for (MTCompleteLayer layer : layers) {
            Graphics2D lg = (Graphics2D) g.create();
            // The opacity is clamped because AlphaComposite.derive rejects values outside 0..1.
            // For example, 1.3 becomes 1 and -0.2 becomes 0.
            lg.setComposite(AlphaComposite.SrcOver.derive(Math.max(0f, Math.min(1f, layer.getOpacity()))));
            List<MTCompleteVertex> vertices = new ArrayList<>(layer.getVertices());
            // A vertex must be both in this layer and in the model's visible vertices. Within the
            // layer, a higher getZOrder paints over a lower one.
            vertices.retainAll(visible);
            vertices.sort(Comparator.comparingInt(MTCompleteVertex::getZOrder));
            for (MTCompleteVertex v : vertices) {
                paint(lg, v.getDrawable(), v.getBounds(), language);
                if (model.isLabelVisible(v)) {
                    // With a language, both the raw title and the label bounds come from that
                    // language; with null, the defaults are used. A centred label is laid out in
                    // the vertex bounds.
                    String title = language != null ? v.getSymbol().getRawTitle(language) : v.getSymbol().getTitle();
                    Rectangle area = v.isCenterLabel() ? v.getBounds()
                            : language != null ? v.getLabelBounds(language) : v.getLabelBounds();
                    TextPainter.paint(lg, title, v.getLabelFont(), v.getLabelColor(), area, 0);
                }
            }
            lg.dispose();
        }
        // For each edge, the first factory that returns a non-null drawable wins, in the order
        // getServices lists them. If none does, paint does nothing for that edge.
        List<DrawableFactory> factories = ExtensionFramework.getServices(DrawableFactory.class);
        for (MTCompleteEdge e : model.getVisibleEdges()) {
            paint(g, factories.stream().map(f -> f.getDrawable(e)).filter(Objects::nonNull).findFirst().orElse(null),
                    e.getLabelBounds(), language);
            String title = language != null ? e.getTitle(language) : e.getTitle();
            Rectangle label = e.getLabelBounds();
            // A label along the line is rotated by the middle segment's angle; any other label is
            // drawn level.
            TextPainter.paint(g, title, e.getLabelFont(), e.getLabelColor(), label,
                    e.isLabelAlongLine() ? angle(e.getPath().getControlPoints()) : 0);
        }
        // Decorations come last so they sit on top, and they cover every visible vertex without
        // the layer filter.
        for (ModelDecorator decorator : ExtensionFramework.getServices(ModelDecorator.class)) {
            for (MTCompleteVertex v : visible) {
                paint(g, decorator.getDrawable(v), v.getBounds(), language);
            }
            for (MTCompleteEdge e : model.getVisibleEdges()) {
                paint(g, decorator.getDrawable(e), e.getLabelBounds(), language);
            }
        }
        g.dispose();
    }

    /** The angle of the middle segment, turned so that text on it reads left to right. */
    private static double angle(List<Point> points) {
        if (points.size() < 2) {
            return 0;
        }
        // This picks the segment ending at index size/2, but at least 1. Four points use points 1
        // and 2, three points use 0 and 1, and two points use 0 and 1.
        int i = Math.max(1, points.size() / 2);
        Point a = points.get(i - 1);
        Point b = points.get(i);
        double angle = Math.atan2(b.y - a.y, b.x - a.x);
        // Angles past vertical are turned by half a circle so text never reads upside down. For
        // example, 150° becomes -30° and -120° becomes 60°. The result stays within ±90°.
        return Math.abs(angle) > Math.PI / 2 ? angle - Math.signum(angle) * Math.PI : angle;
    }

    /** Paints the parts of a drawable: fill, stroke and text. */
    static void paint(Graphics2D g, Drawable d, Rectangle bounds, MTLanguage language) {
        if (d == null) {
            return;
        }
        // The shape count may depend on the bounds, so it is asked for each call.
        for (int i = 0; i < d.getShapeCount(bounds); i++) {
            Shape shape = d.getShape(i, bounds);
            Paint fill = d.getPaint(Drawable.PaintMode.FILL, i, bounds);
            if (fill != null) {
                g.setPaint(fill);
                g.fill(shape);
            }
            Paint line = d.getPaint(Drawable.PaintMode.STROKE, i, bounds);
            if (line != null) {
                Stroke stroke = d.getStroke(i);
                // A one-pixel line is used when the drawable gives no stroke for this part.
                g.setStroke(stroke != null ? stroke : new BasicStroke(1f));
                g.setPaint(line);
                g.draw(shape);
            }
            if (d.hasText(i)) {
                Rectangle r = shape.getBounds();
                // Upward text gets a box with width and height swapped about the same centre, then
                // is rotated by -90°. A 20×100 shape centred at (50,50) gives the box
                // (0,40,100,20).
                boolean up = d.getTextDirection(i) == Drawable.TextDirection.VERTICAL_UP;
                Rectangle area = up ? new Rectangle((int) r.getCenterX() - r.height / 2,
                        (int) r.getCenterY() - r.width / 2, r.height, r.width) : r;
                TextPainter.paint(g, d.getText(i, language), d.getTextFont(i),
                        d.getPaint(Drawable.PaintMode.TEXT, i, bounds), area, up ? -Math.PI / 2 : 0);
            }
        }
    }
}
