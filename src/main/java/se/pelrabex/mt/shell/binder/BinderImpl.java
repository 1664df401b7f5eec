package se.pelrabex.mt.shell.binder;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import galvovan.language.Babel;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;

/**
 * Hosts the open models as pages (tabs); each page shows the diagram on a
 * canvas where vertices can be selected, moved and removed, with undo/redo.
 */
public class BinderImpl extends JComponent implements Binder {

    private static final Logger LOG = Logger.getLogger(BinderImpl.class.getName());

    private final JTabbedPane tabs = new JTabbedPane();
    private final List<ModelPage> pages = new ArrayList<>();
    private MTLanguage language;

    public BinderImpl() {
        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
    }

    /** The content language the pages are shown in. */
    public void setLanguage(MTLanguage language) {
        this.language = language;
        repaint();
    }

    /** Shows the modelling model in a new page. */
    public void open(DefaultModelingModel modelingModel) {
        ModelPage page = new ModelPage(modelingModel);
        pages.add(page);
        tabs.addTab(modelingModel.getModelData().getTitle(), page);
        tabs.setSelectedComponent(page);
    }

    public void showPage(Page page) {
        tabs.setSelectedComponent((Component) page);
    }

    @Override
    public Page findPageByContent(Object content) {
        for (ModelPage page : pages) {
            if (page.modelingModel.getModelData().equals(content)) {
                return page;
            }
        }
        return null;
    }

    @Override
    public void closePage(Page page, boolean askToSave, Runnable afterClose) {
        ModelPage p = (ModelPage) page;
        // every edit is saved when it is made: there is nothing left to save
        pages.remove(p);
        tabs.remove(p);
        p.modelingModel.releaseLock();
        p.modelingModel.dispose();
        if (afterClose != null) {
            afterClose.run();
        }
    }

    private final class ModelPage extends JPanel implements Page, ModelingModelListener {

        private final DefaultModelingModel modelingModel;
        private final DefaultSelectionModel selectionModel;
        private final UndoManager undo = new UndoManager();
        private final Canvas canvas = new Canvas();

        ModelPage(DefaultModelingModel modelingModel) {
            super(new BorderLayout());
            this.modelingModel = modelingModel;
            this.selectionModel = new DefaultSelectionModel(modelingModel.getModelData());
            selectionModel.addChangeListener(e -> canvas.repaint());
            modelingModel.addModelingModelListener(this);
            add(new JScrollPane(canvas), BorderLayout.CENTER);
            bind("DELETE", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), this::removeSelection);
            bind("UNDO", KeyStroke.getKeyStroke("ctrl Z"), () -> {
                if (undo.canUndo()) {
                    undo.undo();
                }
            });
            bind("REDO", KeyStroke.getKeyStroke("ctrl Y"), () -> {
                if (undo.canRedo()) {
                    undo.redo();
                }
            });
        }

        private void bind(String name, KeyStroke key, Runnable action) {
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, name);
            getActionMap().put(name, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    action.run();
                }
            });
        }

        private void removeSelection() {
            DefaultSelection s = selectionModel.getSelection();
            if (s.isEmpty()) {
                return;
            }
            try {
                addEdit(modelingModel.remove(s.getVertices(), s.getEdges()));
                selectionModel.clearSelection();
            } catch (ValidationException ex) {
                JOptionPane.showMessageDialog(this,
                        Babel.getInstance().getLanguageBundle().getString("BinderImpl.EditRefused"));
            }
        }

        private void addEdit(UndoableEdit edit) {
            if (edit != null) {
                undo.addEdit(edit);
            }
        }

        private void select(MTCompleteVertex vertex, MTCompleteEdge edge) {
            List<MTCompleteVertex> vertices = vertex == null ? Collections.emptyList() : List.of(vertex);
            List<MTCompleteEdge> edges = edge == null ? Collections.emptyList() : List.of(edge);
            selectionModel.setSelection(new DefaultSelection(selectionModel, modelingModel.getModelData(), false,
                    vertex, vertices, edges, null, null));
        }

        @Override
        public void modelChanged(ModelingModelEvent e) {
            canvas.revalidate();
            canvas.repaint();
        }

        @Override
        public void modelLoaded(ModelingModelEvent e) {
            selectionModel.clearSelection();
            canvas.revalidate();
            canvas.repaint();
        }

        @Override
        public void languageChanged(ModelingModelEvent e) {
            canvas.repaint();
        }

        @Override
        public void symbolTypesChanged(ModelingModelEvent e) {
        }

        @Override
        public void edgeTypesChanged(ModelingModelEvent e) {
        }

        private final class Canvas extends JComponent {

            private Point pressed;

            Canvas() {
                setBackground(Color.WHITE);
                setOpaque(true);
                setFocusable(true);
                MouseAdapter mouse = new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        requestFocusInWindow();
                        DefaultSelection current = selectionModel.getSelection();
                        MTCompleteVertex v = modelingModel.getVertex(e.getPoint(), true, current.getVertices());
                        MTCompleteEdge edge = v == null
                                ? modelingModel.getEdge(e.getPoint(), true, current.getEdges()) : null;
                        if (v == null || !current.getVertices().contains(v)) {
                            select(v, edge);
                        }
                        pressed = e.getPoint();
                        if (v != null) {
                            modelingModel.startMove(selectionModel.getSelection(), true, !e.isAltDown());
                        }
                    }

                    @Override
                    public void mouseDragged(MouseEvent e) {
                        if (pressed != null) {
                            modelingModel.move(new Point(e.getX() - pressed.x, e.getY() - pressed.y),
                                    e.isShiftDown(), !e.isAltDown());
                        }
                    }

                    @Override
                    public void mouseReleased(MouseEvent e) {
                        if (pressed != null && !pressed.equals(e.getPoint())) {
                            addEdit(modelingModel.finishMove());
                        } else {
                            modelingModel.cancelMove();
                        }
                        pressed = null;
                    }
                };
                addMouseListener(mouse);
                addMouseMotionListener(mouse);
            }

            @Override
            public Dimension getPreferredSize() {
                Rectangle area = new Rectangle(0, 0, 400, 300);
                for (MTCompleteVertex v : modelingModel.getVertices()) {
                    area.add(v.getBounds());
                }
                return new Dimension(area.width + 50, area.height + 50);
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
                DefaultSelection selection = selectionModel.getSelection();
                try {
                    for (MTCompleteLayer layer : modelingModel.getVisibleLayers()) {
                        List<MTCompleteVertex> vertices = new ArrayList<>(layer.getVertices());
                        vertices.sort((a, b) -> Integer.compare(a.getZOrder(), b.getZOrder()));
                        for (MTCompleteVertex v : vertices) {
                            paintVertex(g, v, selection.getVertices().contains(v));
                        }
                    }
                    for (MTCompleteEdge e : modelingModel.getVisibleEdges()) {
                        paintEdge(g, e, selection.getEdges().contains(e));
                    }
                } catch (RuntimeException ex) {
                    LOG.log(Level.WARNING, "Could not paint the model", ex);
                } finally {
                    g.dispose();
                }
            }

            private void paintVertex(Graphics2D g, MTCompleteVertex v, boolean selected) {
                Rectangle b = v.getBounds();
                Drawable d = v.getDrawable();
                if (d == null) {
                    g.setColor(Color.WHITE);
                    g.fill(b);
                    g.setColor(Color.DARK_GRAY);
                    g.draw(b);
                } else {
                    for (int i = 0; i < d.getShapeCount(b); i++) {
                        Shape s = d.getShape(i, b);
                        Paint fill = d.getPaint(Drawable.PaintMode.FILL, i, b);
                        if (fill != null) {
                            g.setPaint(fill);
                            g.fill(s);
                        }
                        Paint stroke = d.getPaint(Drawable.PaintMode.STROKE, i, b);
                        if (stroke != null) {
                            Stroke st = d.getStroke(i);
                            g.setStroke(st != null ? st : new BasicStroke(1f));
                            g.setPaint(stroke);
                            g.draw(s);
                        }
                    }
                }
                if (modelingModel.isLabelVisible(v)) {
                    Rectangle label = language != null ? v.getLabelBounds(language) : v.getLabelBounds();
                    String title = language != null ? v.getSymbol().getRawTitle(language) : v.getSymbol().getTitle();
                    paintText(g, title, label != null ? label : b, v.getLabelFont(), v.getLabelColor());
                }
                if (selected) {
                    g.setColor(new Color(0, 120, 215));
                    g.setStroke(new BasicStroke(2f));
                    g.drawRect(b.x - 3, b.y - 3, b.width + 6, b.height + 6);
                }
            }

            private void paintEdge(Graphics2D g, MTCompleteEdge e, boolean selected) {
                List<Point> points = new ArrayList<>(e.getPath().getControlPoints());
                if (points.size() < 2) {
                    points.clear();
                    points.add(center(e.getFrom().getBounds()));
                    points.add(center(e.getTo().getBounds()));
                }
                g.setColor(selected ? new Color(0, 120, 215) : e.getStrokeColor() != null ? e.getStrokeColor() : Color.BLACK);
                g.setStroke(e.getStroke() != null ? e.getStroke() : new BasicStroke(1.5f));
                for (int i = 1; i < points.size(); i++) {
                    Point a = points.get(i - 1);
                    Point b = points.get(i);
                    g.drawLine(a.x, a.y, b.x, b.y);
                }
                if (!e.isHideArrows()) {
                    Point a = points.get(points.size() - 2);
                    Point b = points.get(points.size() - 1);
                    double angle = Math.atan2(b.y - a.y, b.x - a.x);
                    for (double side : new double[]{-0.4, 0.4}) {
                        g.drawLine(b.x, b.y, (int) (b.x - 10 * Math.cos(angle + side)),
                                (int) (b.y - 10 * Math.sin(angle + side)));
                    }
                }
                String title = language != null ? e.getTitle(language) : e.getTitle();
                if (title != null && !title.isEmpty() && e.getLabelBounds() != null) {
                    paintText(g, title, e.getLabelBounds(), e.getLabelFont(), e.getLabelColor());
                }
            }

            private Point center(Rectangle r) {
                return new Point((int) r.getCenterX(), (int) r.getCenterY());
            }

            private void paintText(Graphics2D g, String text, Rectangle area, java.awt.Font font, Color color) {
                if (text == null || text.isEmpty()) {
                    return;
                }
                g.setFont(font != null ? font : getFont());
                g.setColor(color != null ? color : Color.BLACK);
                int width = g.getFontMetrics().stringWidth(text);
                g.drawString(text, (int) area.getCenterX() - width / 2,
                        (int) area.getCenterY() + g.getFontMetrics().getAscent() / 2);
            }
        }
    }
}
