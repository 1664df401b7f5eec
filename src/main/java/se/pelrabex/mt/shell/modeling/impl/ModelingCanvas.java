/*
 * Turns mouse gestures into ModelingModel calls and ModelingPage actions. A left press chooses a
 * mode from what it hits, checked in the order palette symbol, resize handle, edge tool, vertex,
 * edge, then empty space. Drags send the offset from the press point to the model. The release
 * commits through page.edit, connects or applies the band, then clears mode, pressed and source.
 * The fields pressed, dragged, source and mode are shared by these handlers and by paintComponent,
 * which draws the live connect line or band over the ModelRenderer output, grid and selection
 * marks.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;

/**
 * The drawing area of a modelling page: paints the model and the selection;
 * the mouse selects (click, shift-click, rubber band), moves, resizes by the
 * handles, places the palette's symbol, draws an edge of the palette's edge
 * type, renames (double click) and opens the context menu.
 */
class ModelingCanvas extends JComponent {

    private static final Color SELECTION = new Color(0, 120, 215);
    /**
     * The handle square is painted 6 pixels wide, but a press counts as a hit up to 6 pixels from
     * its centre, so the hit zone is larger than the drawn square. The same radius picks edge
     * control points.
     */
    private static final int HANDLE = 6;

    private enum Mode { NONE, MOVE, RESIZE, CONNECT, BAND }

    private final ModelingPage page;
    private final DefaultModelingModel model;
    private Mode mode = Mode.NONE;
    /**
     * pressed is null when no left-button gesture is under way, and drag ignores motion then, for
     * example after a popup press.
     */
    private Point pressed;
    private Point dragged;
    /**
     * source is set only in CONNECT mode and is cleared on release.
     */
    private MTCompleteVertex source;

    ModelingCanvas(ModelingPage page) {
        this.page = page;
        this.model = page.model;
        setBackground(Color.WHITE);
        setOpaque(true);
        setFocusable(true);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                // The popup trigger is tested on both press and release because platforms raise it
                // on different events.
                if (e.isPopupTrigger()) {
                    popup(e);
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    press(e);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                drag(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    popup(e);
                } else {
                    release(e);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // The two presses of a double click have already gone through press and release
                // before the rename.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    page.rename();
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private void popup(MouseEvent e) {
        DefaultSelection s = page.selection();
        MTCompleteVertex v = model.getVertex(e.getPoint(), true, s.getVertices());
        MTCompleteEdge edge = v == null ? model.getEdge(e.getPoint(), true, s.getEdges()) : null;
        // && binds tighter than ||. A right click on an unselected vertex or edge makes it the
        // only selection, while a click on a selected item or on empty space keeps the selection,
        // so the menu acts on all of it.
        if (v != null && !s.getVertices().contains(v) || edge != null && !s.getEdges().contains(edge)) {
            page.select(false, v != null ? List.of(v) : List.of(), edge != null ? List.of(edge) : List.of(), null, null);
        }
        page.contextMenu(e.getPoint()).show(this, e.getX(), e.getY());
    }

    private void press(MouseEvent e) {
        Point p = e.getPoint();
        pressed = p;
        dragged = p;
        mode = Mode.NONE;
        DefaultSelection s = page.selection();
        if (page.tool instanceof SymbolType) {
            page.addSymbol((SymbolType) page.tool, p);
            // Holding Shift keeps the symbol tool active for repeated placements.
            if (!e.isShiftDown()) {
                page.setTool(null);
            }
            return;
        }
        // Handles are tested before vertices, so a press near a selected vertex's corner resizes
        // it even when it lands on another vertex. On a read-only page the press is used up and
        // mode stays NONE.
        ModelingModel.Direction handle = handleAt(p);
        if (handle != null) {
            if (page.writable()) {
                model.startResize(s, handle, true, e.isShiftDown());
                mode = Mode.RESIZE;
            }
            return;
        }
        MTCompleteVertex v = model.getVertex(p, true, s.getVertices());
        // A vertex with a centred label is only hit inside its own bounds; a hit outside them is
        // dropped.
        if (v != null && v.isCenterLabel() && !v.getBounds().contains(p)) {
            v = null;
        }
        if (page.tool instanceof EdgeType) {
            source = v;
            // With an edge tool, a press on empty space starts nothing.
            mode = v != null ? Mode.CONNECT : Mode.NONE;
            return;
        }
        if (v != null) {
            // A hit outside the vertex bounds means the press landed on its outer label, which
            // selects the label instead of the shape.
            boolean label = !v.getBounds().contains(p);
            if (e.isShiftDown()) {
                List<MTCompleteVertex> vertices = new ArrayList<>(s.getVertices());
                // Shift toggles the vertex: it is removed if already selected, or else put first.
                // A shift click never starts a move.
                if (!vertices.remove(v)) {
                    vertices.add(0, v);
                }
                page.select(false, vertices, s.getEdges(), null, null);
                return;
            }
            // The selection is replaced when the vertex is unselected or the press switches
            // between label and shape. A selected vertex that is not the lead is moved to the
            // front, and the rest stay selected for the move.
            if (!s.getVertices().contains(v) || label != s.isLabelSelection()) {
                page.select(label, List.of(v), List.of(), null, null);
            } else if (s.getLeadSelection() != v) {
                List<MTCompleteVertex> vertices = new ArrayList<>(s.getVertices());
                vertices.remove(v);
                vertices.add(0, v);
                page.select(label, vertices, s.getEdges(), null, null);
            }
            startMove(e);
            return;
        }
        MTCompleteEdge edge = model.getEdge(p, true, s.getEdges());
        if (edge != null) {
            // A control point within HANDLE pixels of the press is selected; otherwise the segment
            // under the press is.
            Point controlPoint = edge.getPath().getControlPoints().stream()
                    .filter(c -> c.distance(p) <= HANDLE).findFirst().orElse(null);
            Point[] segment = controlPoint == null ? model.getSegment(p) : null;
            page.select(false, List.of(), List.of(edge), controlPoint,
                    segment != null && segment.length == 2 ? segment : null);
            startMove(e);
            return;
        }
        // Shift on empty space keeps the current selection, so the band adds to it.
        if (!e.isShiftDown()) {
            page.select(false, List.of(), List.of(), null, null);
        }
        mode = Mode.BAND;
    }

    private void startMove(MouseEvent e) {
        if (page.writable()) {
            // Snapping is on unless Alt is held. On a read-only page the selection still changes,
            // but mode stays NONE.
            model.startMove(page.selection(), true, !e.isAltDown());
            mode = Mode.MOVE;
        }
    }

    private void drag(MouseEvent e) {
        if (pressed == null) {
            return;
        }
        dragged = e.getPoint();
        // The offset is recomputed from the press point each time, not from the previous drag.
        Point offset = new Point(dragged.x - pressed.x, dragged.y - pressed.y);
        try {
            if (mode == Mode.MOVE) {
                model.move(offset, true, !e.isAltDown());
            } else if (mode == Mode.RESIZE) {
                model.resize(offset, e.isShiftDown());
            }
        } catch (ValidationException ex) {
            // A refused step only shows the message; the gesture continues and the next drag tries
            // again.
            page.refuse(ModelingPage.text("BinderImpl.EditRefused"));
        }
        repaint();
    }

    private void release(MouseEvent e) {
        Point p = e.getPoint();
        if (mode == Mode.MOVE) {
            // Releasing where the press happened counts as a click, so the move is cancelled and
            // no edit is registered.
            if (p.equals(pressed)) {
                model.cancelMove();
            } else {
                page.edit(model::finishMove);
            }
        } else if (mode == Mode.RESIZE) {
            page.edit(model::finishResize);
        } else if (mode == Mode.CONNECT) {
            // The target lookup ignores labels and the selection. Releasing on the source itself
            // draws nothing, but releasing on empty space passes a null target and the release
            // point to page.connect.
            MTCompleteVertex target = model.getVertex(p, false, List.of());
            if (target != source) {
                page.connect((EdgeType) page.tool, source, target, p);
                if (!e.isShiftDown()) {
                    page.setTool(null);
                }
            }
        } else if (mode == Mode.BAND && pressed != null) {
            // The band adds to the existing selection. Vertices are caught with their labels,
            // edges without.
            Rectangle band = band();
            DefaultSelection s = page.selection();
            List<MTCompleteVertex> vertices = new ArrayList<>(s.getVertices());
            vertices.addAll(model.getVertices(band, true));
            List<MTCompleteEdge> edges = new ArrayList<>(s.getEdges());
            edges.addAll(model.getEdges(band, false));
            page.select(false, vertices, edges, null, null);
        }
        mode = Mode.NONE;
        pressed = null;
        source = null;
        repaint();
    }

    /**
     * The band is normalised for any drag direction. A press at (50,50) dragged to (10,20) gives
     * (10,20,40,30).
     */
    private Rectangle band() {
        Rectangle r = new Rectangle(pressed);
        r.add(dragged);
        return r;
    }

    private Collection<MTCompleteVertex> resizable() {
        DefaultSelection s = page.selection();
        // A label selection shows no handles and cannot be resized.
        return s.isLabelSelection() ? List.of() : s.getVertices();
    }

    private static Point handle(Rectangle b, ModelingModel.Direction d) {
        String name = d.name();
        // For bounds (10,10,100,50), SOUTH_WEST lands at (10,60) and EAST at (110,35).
        int x = name.contains("WEST") ? b.x : name.contains("EAST") ? b.x + b.width : (int) b.getCenterX();
        int y = name.startsWith("NORTH") ? b.y : name.startsWith("SOUTH") ? b.y + b.height : (int) b.getCenterY();
        return new Point(x, y);
    }

    private ModelingModel.Direction handleAt(Point p) {
        for (MTCompleteVertex v : resizable()) {
            for (ModelingModel.Direction d : ModelingModel.Direction.values()) {
                if (handle(v.getBounds(), d).distance(p) <= HANDLE) {
                    // Only the direction is returned, not the vertex; startResize is then given
                    // the whole selection.
                    return d;
                }
            }
        }
        return null;
    }

    @Override
    public Dimension getPreferredSize() {
        Rectangle area = ModelRenderer.area(model);
        // The size reaches the far corner of the content plus 200 pixels of slack. Content left of
        // or above the origin adds nothing, so area (-20,-20,300,200) gives 480×380.
        return new Dimension(Math.max(area.x + area.width, 0) + 200, Math.max(area.y + area.height, 0) + 200);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        Grid grid = Grid.instance();
        if (grid.isOn()) {
            g.setColor(Color.LIGHT_GRAY);
            // Grid dots are one-pixel lines at each multiple of the grid size, starting at 0.
            for (int x = 0; x < getWidth(); x += grid.getSize()) {
                for (int y = 0; y < getHeight(); y += grid.getSize()) {
                    g.drawLine(x, y, x, y);
                }
            }
        }
        ModelRenderer.paint(g, model, page.language());
        g.setColor(SELECTION);
        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{4f, 3f}, 0f));
        DefaultSelection s = page.selection();
        for (MTCompleteVertex v : s.getVertices()) {
            // For a label selection, the outline follows the label bounds in the page language.
            Rectangle r = s.isLabelSelection() ? v.getLabelBounds(page.language()) : v.getBounds();
            g.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
        }
        for (MTCompleteVertex v : resizable()) {
            for (ModelingModel.Direction d : ModelingModel.Direction.values()) {
                Point h = handle(v.getBounds(), d);
                g.fillRect(h.x - HANDLE / 2, h.y - HANDLE / 2, HANDLE, HANDLE);
            }
        }
        for (MTCompleteEdge e : s.getEdges()) {
            for (Point c : e.getPath().getControlPoints()) {
                g.fillRect(c.x - HANDLE / 2, c.y - HANDLE / 2, HANDLE, HANDLE);
            }
        }
        if (mode == Mode.CONNECT) {
            // source is never null here, because press enters CONNECT only on a vertex.
            Rectangle b = source.getBounds();
            g.drawLine((int) b.getCenterX(), (int) b.getCenterY(), dragged.x, dragged.y);
        } else if (mode == Mode.BAND) {
            g.draw(band());
        }
        g.dispose();
    }
}
