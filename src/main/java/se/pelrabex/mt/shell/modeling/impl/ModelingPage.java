/*
 * Builds the Swing page for one open model: a toolbar, a vertical palette, the canvas in a scroll
 * pane and a status line, all tied to one DefaultModelingModel and a selection model of its own.
 * Keys, buttons and menus route their changes through edit(), which calls writable() to take the
 * edit lock, runs the model call, packs the UndoableEdits it returns into one CompoundEdit on the
 * page's UndoManager, then fixes up the selection and repaints. As a ModelingModelListener the
 * page sends changes from undo, redo or elsewhere through keepSelection() as well. Copied elements
 * sit in static fields, so a copy made on one page can be pasted on another. close() must be
 * called to unhook the model from the store's language events and give back the lock.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.impl.edit.EdgeRouting;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;

/**
 * The page of an open model: a palette of the model type's symbol and edge
 * types, the canvas (select, move, resize, connect), a context menu and a
 * toolbar for the other commands of the modelling model, undo and redo.
 */
public class ModelingPage extends JPanel implements Page, ModelingModelListener {

    /**
     * All user text comes from this bundle through text(); ResourceBundle.getString throws
     * MissingResourceException for an unknown key.
     */
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();
    /**
     * Point sizes for the label size menu; each is passed to Font.deriveFont as a float.
     */
    private static final List<Integer> FONT_SIZES = List.of(9, 11, 12, 14, 18);
    /**
     * Line widths in points for the border and line width menus; each becomes a new BasicStroke of
     * that width.
     */
    private static final List<Float> WIDTHS = List.of(1f, 2f, 4f);
    /** The copied elements, shared by the pages. */
    private static List<MTCompleteVertex> copiedVertices = List.of();
    /**
     * Static like copiedVertices and replaced together with it in copy(); both start as empty
     * immutable lists, so paste does nothing before a first copy.
     */
    private static List<MTCompleteEdge> copiedEdges = List.of();

    /**
     * The one model this page edits; every command in edit() and every undo or redo step acts on
     * it.
     */
    final DefaultModelingModel model;
    /**
     * Selection of this page only, built over the model's data; any change to it repaints the
     * canvas through the listener added in the constructor.
     */
    final DefaultSelectionModel selectionModel;
    /**
     * Receives one CompoundEdit per edit() call, so a single user command is undone and redone as
     * a whole.
     */
    final UndoManager undo = new UndoManager();
    final ModelingCanvas canvas;
    final JLabel status = new JLabel();
    /**
     * Makes the palette toggle buttons exclusive; setTool walks its buttons to select the one for
     * a type.
     */
    private final ButtonGroup tools = new ButtonGroup();
    /**
     * Filled with the EdgeRouter services; its selected item, read through router(), routes new
     * edges and patterns.
     */
    private final JComboBox<EdgeRouter> routers = new JComboBox<>();
    private final MTStore store = ExtensionFramework.getStore();
    /**
     * Set through setLanguage; while null, language() falls back to the model's language.
     */
    private MTLanguage language;
    /** The symbol or edge type chosen in the palette, or null. */
    Object tool;

    public ModelingPage(DefaultModelingModel model) {
        super(new BorderLayout());
        this.model = model;
        this.selectionModel = new DefaultSelectionModel(model.getModelData());
        this.canvas = new ModelingCanvas(this);
        selectionModel.addChangeListener(e -> canvas.repaint());
        model.addModelingModelListener(this);
        // The model listens to the store's language changes; close() removes it again, so each
        // page must be closed.
        store.addLanguageListener(model);
        ExtensionFramework.getServices(EdgeRouter.class).forEach(routers::addItem);
        // Each router shows the localized text for "ModelingPage.router." plus its ID; a null
        // value shows an empty label.
        routers.setRenderer((list, value, index, selected, focus) -> new JLabel(value == null ? ""
                : text("ModelingPage.router." + value.getID())));
        add(toolBar(), BorderLayout.NORTH);
        add(palette(), BorderLayout.WEST);
        add(new JScrollPane(canvas), BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        // The bindings work while any component inside the page, the canvas included, has focus
        // (see key()).
        key("DELETE", this::removeSelection);
        key("ctrl Z", this::undo);
        key("ctrl Y", this::redo);
        key("ctrl C", this::copy);
        // Without a point, paste puts the copy 20 pixels right of and below the copied area.
        key("ctrl V", () -> paste(false, null));
        key("ctrl shift V", () -> paste(true, null));
        // Ctrl A takes only what the model reports as visible, so elements on hidden layers stay
        // unselected.
        key("ctrl A", () -> select(false, model.getVisibleVertices(), model.getVisibleEdges(), null, null));
        key("F2", this::rename);
        // Escape returns to the selection tool and empties the selection.
        key("ESCAPE", () -> {
            setTool(null);
            select(false, List.of(), List.of(), null, null);
        });
        // Shows the read-only or locked text from the start.
        updateStatus();
    }

    public DefaultModelingModel getModelingModel() {
        return model;
    }

    public DefaultSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void setLanguage(MTLanguage language) {
        this.language = language;
        canvas.repaint();
    }

    MTLanguage language() {
        // An explicitly set language wins; titles, renaming and export all read the language
        // through this method.
        return language != null ? language : model.getLanguage();
    }

    /** Gives back the edit lock and stops following the model. */
    public void close() {
        // Unhook the language listener first, then give the lock back (which also refreshes the
        // status), then dispose the model.
        store.removeLanguageListener(model);
        releaseLock();
        model.dispose();
    }

    /** Gives the edit lock back, if the user holds it. */
    void releaseLock() {
        // Only a held lock is given back; otherwise only the status is refreshed.
        if (model.getLockState().isLocked()) {
            model.releaseLock();
            // The store side is released by the model, then the local lock state is marked
            // released so updateStatus below drops the locked text.
            model.getLockState().released();
        }
        updateStatus();
    }

    static String text(String key) {
        return BUNDLE.getString(key);
    }

    private void key(String stroke, Runnable action) {
        // The stroke text is both the KeyStroke spec and the action key, so each binding needs its
        // own string; the same string again replaces the earlier action.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(stroke), stroke);
        getActionMap().put(stroke, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }

    private JToolBar toolBar() {
        // Toolbar buttons come from button(), which makes them unfocusable, so clicking one leaves
        // keyboard focus where it was.
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.add(button("ModelingPage.undo", this::undo));
        bar.add(button("ModelingPage.redo", this::redo));
        bar.add(button("ModelingPage.delete", this::removeSelection));
        bar.addSeparator();
        // Grid.instance() is one shared object; toggling it here repaints only this canvas at
        // once.
        JToggleButton grid = new JToggleButton(text("ModelingPage.grid"), Grid.instance().isOn());
        grid.addActionListener(e -> {
            Grid.instance().setOn(grid.isSelected());
            canvas.repaint();
        });
        bar.add(grid);
        // Aligning to the grid goes through edit(), so it needs the lock and becomes one undo
        // step.
        bar.add(button("ModelingPage.alignToGrid", () -> edit(() -> model.setAlignToGrid(selection()))));
        bar.add(new JLabel(" " + text("ModelingPage.routing") + " "));
        routers.setMaximumSize(routers.getPreferredSize());
        bar.add(routers);
        bar.addSeparator();
        // Built without an action; its listener makes a fresh layer menu on each click and shows
        // it under the button, so the menu shows the current layers.
        JButton layers = button("ModelingPage.layers", null);
        layers.addActionListener(e -> layerMenu().show(layers, 0, layers.getHeight()));
        bar.add(layers);
        bar.add(button("ModelingPage.export", this::export));
        bar.add(button("ModelingPage.releaseLock", this::releaseLock));
        return bar;
    }

    private JToolBar palette() {
        JToolBar bar = new JToolBar(JToolBar.VERTICAL);
        bar.setFloatable(false);
        // The first button is the selection tool, with a null type, followed by the symbol types,
        // a separator and the edge types.
        bar.add(toolButton(null, text("ModelingPage.select")));
        for (SymbolType type : model.getSymbolTypes()) {
            bar.add(toolButton(type, type.getName()));
        }
        bar.addSeparator();
        for (EdgeType type : model.getEdgeTypes()) {
            bar.add(toolButton(type, type.getName()));
        }
        return bar;
    }

    private JToggleButton toolButton(Object type, String name) {
        // Only the selection tool, whose type is null, starts selected.
        JToggleButton b = new JToggleButton(name, type == null);
        // The "tool" property lets setTool find the button of a type.
        b.putClientProperty("tool", type);
        // Clicking sets the field directly; the button group already moves the selected state.
        b.addActionListener(e -> tool = type);
        tools.add(b);
        return b;
    }

    /** Chooses a palette tool (null: selection). */
    void setTool(Object type) {
        tool = type;
        // Buttons are matched by identity, so the type must be the same object given to the
        // palette; null picks the selection button, and an unknown type changes the tool without
        // selecting any button.
        Collections.list(tools.getElements()).stream().filter(b -> b.getClientProperty("tool") == type)
                .forEach(b -> b.setSelected(true));
    }

    private static JButton button(String key, Runnable action) {
        JButton b = new JButton(text(key));
        b.setFocusable(false);
        // A null action leaves the button without a listener, as for the layers button, which adds
        // its own.
        if (action != null) {
            b.addActionListener(e -> action.run());
        }
        return b;
    }

    private static JMenuItem item(String key, Runnable action) {
        JMenuItem item = new JMenuItem(text(key));
        item.addActionListener(e -> action.run());
        return item;
    }

    private static JMenuItem check(String text, boolean selected, Consumer<Boolean> action) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(text, selected);
        // The consumer gets the item's state after the click, true when it became checked.
        item.addActionListener(e -> action.accept(item.isSelected()));
        return item;
    }

    private static <T> JMenu menu(String text, Collection<T> values, Function<T, String> name, Consumer<T> action) {
        // One item per value, in the collection's order; the item text comes from the name
        // function and a click hands that value to the action.
        JMenu menu = new JMenu(text);
        for (T value : values) {
            JMenuItem item = new JMenuItem(name.apply(value));
            item.addActionListener(e -> action.accept(value));
            menu.add(item);
        }
        return menu;
    }

    DefaultSelection selection() {
        return selectionModel.getSelection();
    }

    void select(boolean labels, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges,
            Point controlPoint, Point[] segment) {
        // The lead is the first vertex in iteration order, or null when no vertex is selected.
        MTCompleteVertex lead = vertices.isEmpty() ? null : vertices.iterator().next();
        selectionModel.setSelection(new DefaultSelection(selectionModel, model.getModelData(), labels, lead,
                vertices, edges, controlPoint, segment));
    }

    /** Whether the user may change the model; takes the edit lock for the first change. */
    boolean writable() {
        // Each call tries to take the lock for the current user; updateStatus then shows the
        // locked or read-only text at once.
        boolean ok = model.getLockState().acquire(store.getCurrentUser());
        updateStatus();
        return ok;
    }

    /**
     * Runs an editing command when the user may change the model: its edits
     * (one, an array or a list) become one undo step; a refusal is told in the
     * page's status.
     */
    boolean edit(Supplier<?> command) {
        // Without the lock nothing runs and the read-only text appears in red.
        if (!writable()) {
            refuse(text("ModelingPage.readOnly"));
            return false;
        }
        try {
            // The command may return one UndoableEdit, an array, a List, null or anything else.
            Object result = command.get();
            // A single edit or null becomes a one-element list; for example the List.of(e1, e2) of
            // labelFormat yields both edits in one step.
            List<?> edits = result instanceof UndoableEdit[] ? Arrays.asList((UndoableEdit[]) result)
                    : result instanceof List ? (List<?>) result : Collections.singletonList(result);
            CompoundEdit step = new CompoundEdit();
            // Entries that are not UndoableEdits, nulls included, are skipped.
            edits.stream().filter(e -> e instanceof UndoableEdit).forEach(e -> step.addEdit((UndoableEdit) e));
            // Ending the compound makes its addEdit refuse further edits, so the UndoManager
            // cannot merge the next command into this step.
            step.end();
            // A command that returned no edit leaves no empty undo step.
            if (edits.stream().anyMatch(e -> e instanceof UndoableEdit)) {
                undo.addEdit(step);
            }
            // Success means a non-null result; callers such as addSymbol and removeSelection run
            // their follow-up only then.
            return result != null;
        } catch (ValidationException ex) {
            // A ValidationException from the model shows the refusal text; any other exception
            // passes through after the finally block.
            refuse(text("BinderImpl.EditRefused"));
            return false;
        } finally {
            // Runs after success, refusal and failure alike, so the selection and canvas always
            // match the model.
            keepSelection();
            canvas.revalidate();
            canvas.repaint();
        }
    }

    void refuse(String message) {
        // Red marks a refusal; the next updateStatus sets the page foreground colour again.
        status.setForeground(Color.RED);
        status.setText(message);
    }

    private void updateStatus() {
        status.setForeground(getForeground());
        // Read-only wins when the user may not write the model at all; otherwise "locked" shows
        // while the lock is held, else nothing.
        status.setText(!model.getModelData().canUserWrite(store.getCurrentUser()) ? text("ModelingPage.readOnly")
                : model.getLockState().isLocked() ? text("ModelingPage.locked") : "");
    }

    void undo() {
        // Undo also needs the lock, since ModelingEdit.undo saves the restored objects; without it
        // nothing happens.
        if (undo.canUndo() && writable()) {
            undo.undo();
            keepSelection();
        }
    }

    void redo() {
        if (undo.canRedo() && writable()) {
            undo.redo();
            keepSelection();
        }
    }

    /**
     * Drops removed and hidden elements from the selection. Either way the selection is set anew: its listeners (the
     * sidebars) show the edited elements as they are now.
     */
    private void keepSelection() {
        DefaultSelection s = selection();
        Collection<MTCompleteVertex> vertices = model.getVisibleVertices();
        Collection<MTCompleteEdge> edges = model.getVisibleEdges();
        // A fresh selection is needed when it belongs to other model data or holds a vertex or
        // edge that is no longer visible.
        if (s.getModel() != model.getModelData() || !vertices.containsAll(s.getVertices())
                || !edges.containsAll(s.getEdges())) {
            // Keeps the visible elements that were selected: selected {A, B} with visible {A, C}
            // gives {A}; the lead becomes the first survivor and labels, control point and segment
            // are dropped.
            vertices.retainAll(s.getVertices());
            edges.retainAll(s.getEdges());
            select(false, vertices, edges, null, null);
        } else {
            // Setting the unchanged selection again makes its listeners redraw the edited
            // elements.
            selectionModel.setSelection(s);
        }
    }

    EdgeRouter router() {
        // Null when no router is available.
        return (EdgeRouter) routers.getSelectedItem();
    }

    /** A new untitled symbol of the variant, or null when the model may not be changed. */
    private MTCompleteSymbol newSymbol(SymbolVariant variant) {
        if (!writable()) {
            refuse(text("ModelingPage.readOnly"));
            return null;
        }
        try {
            return model.createSymbol(variant, "");
        } catch (MTRemoteChangeException ex) {
            model.getDefaultErrorHandler().remoteChangeException(ex);
            return null;
        }
    }

    /** The default bounds of the variant centred on the point. */
    private Rectangle bounds(SymbolVariant variant, Point center) {
        // Example: a default size of 100 by 60 centred on (200, 150) gives a top left of (150,
        // 120); odd sizes round down through integer division.
        Rectangle bounds = new Rectangle(model.getDefaultSize(variant));
        bounds.setLocation(center.x - bounds.width / 2, center.y - bounds.height / 2);
        return bounds;
    }

    /** Places a new symbol of the type centred on the point. */
    void addSymbol(SymbolType type, Point center) {
        // A new symbol always takes the first variant of its type.
        SymbolVariant variant = type.getVariants().get(0);
        MTCompleteSymbol symbol = newSymbol(variant);
        Rectangle bounds = bounds(variant, center);
        // The bounds are worked out before edit() runs, so the same rectangle finds the new vertex
        // for selection afterwards.
        if (symbol != null && edit(() -> model.addSymbol(symbol, true, bounds, model.getDefaultFont(),
                model.getDefaultFontColor()))) {
            select(false, model.getVertices(bounds, false), List.of(), null, null);
        }
    }

    /**
     * Joins two vertices by an edge of the type; without a target a new symbol
     * like the source is placed at the point and joined (an output).
     */
    void connect(EdgeType type, MTCompleteVertex from, MTCompleteVertex to, Point at) {
        // No target: the edge was dropped on empty space.
        if (to == null) {
            MTCompleteSymbol symbol = newSymbol(from.getVariant());
            if (symbol != null) {
                // The new symbol has the source's variant, with its default bounds centred on the
                // drop point.
                edit(() -> model.addOutput(from, symbol, true, model.getDefaultFont(), model.getDefaultFontColor(),
                        bounds(from.getVariant(), at), false, router(), type, false, 0, Math.PI));
            }
            return;
        }
        // The model's rules are asked first; a refusal shows its message and nothing changes.
        ModelingRules.Result allowed = model.canCreateEdge(type, from, to, List.of());
        if (!allowed.isOk()) {
            refuse(allowed.getFailMessage());
            return;
        }
        // The route comes from the selected router at the moment of the edit; the edge starts with
        // an empty title.
        edit(() -> model.createEdge(type, router(), from, to, EdgeRouting.route(router(), from, to), "",
                model.getDefaultFont(), model.getDefaultFontColor()));
    }

    void removeSelection() {
        DefaultSelection s = selection();
        // An empty selection does nothing; the selection is cleared only after a successful
        // removal.
        if (!s.isEmpty() && edit(() -> model.remove(s.getVertices(), s.getEdges()))) {
            select(false, List.of(), List.of(), null, null);
        }
    }

    void copy() {
        // New lists keep later selection changes out of the clipboard; the vertices and edges
        // themselves are the same objects.
        copiedVertices = new ArrayList<>(selection().getVertices());
        copiedEdges = new ArrayList<>(selection().getEdges());
    }

    /** Pastes the copied elements (deep: with new symbols) with their top left at the point, else beside them. */
    void paste(boolean deep, Point at) {
        if (copiedVertices.isEmpty()) {
            return;
        }
        // The union of all copied bounds: (10, 10, 50, 30) and (100, 40, 20, 20) give (10, 10,
        // 110, 50), so the default location is (30, 30); the list is not empty here, so get()
        // finds a value.
        Rectangle area = copiedVertices.stream().map(MTCompleteVertex::getBounds).reduce(Rectangle::union).get();
        Point location = at != null ? at : new Point(area.x + 20, area.y + 20);
        edit(() -> deep ? model.copySubmodelUsingSymbols(copiedVertices, copiedEdges, location)
                : model.copySubmodel(copiedVertices, copiedEdges, location));
    }

    /** Asks for a new title of the selected vertex or edge in the content language. */
    void rename() {
        DefaultSelection s = selection();
        // Renaming needs exactly one selected vertex or edge.
        if (s.getVertices().size() + s.getEdges().size() != 1) {
            return;
        }
        MTCompleteVertex v = s.getLeadSelection();
        // With no lead vertex, the single element is an edge.
        MTCompleteEdge e = v == null ? s.getEdges().iterator().next() : null;
        String old = v != null ? v.getSymbol().getRawTitle(language()) : e.getTitle(language());
        // A missing title shows as empty text; Cancel returns null and changes nothing, while an
        // empty entry is set as the title.
        String title = JOptionPane.showInputDialog(this, text("ModelingPage.title"), old == null ? "" : old);
        if (title != null) {
            edit(() -> v != null ? model.setVertexTitle(v, language(), title) : model.setEdgeTitle(e, language(), title));
        }
    }

    /** Opens the breakdown of the vertex's symbol, choosing or creating one. */
    void breakdown(MTCompleteVertex v) {
        MTCompleteSymbol symbol = v.getSymbol();
        MTWorkspace workspace = store.getCurrentWorkspace();
        Shell shell = Application.getShell().orElse(null);
        // Existing breakdowns are the workspace's model headers whose UUID appears in the symbol's
        // breakdown list.
        Set<MTModelHeader> existing = workspace.findModelHeaders().stream()
                .filter(h -> symbol.getBreakdownUUIDs().contains(h.getUUID())).collect(Collectors.toSet());
        Runnable create = () -> {
            // A new breakdown has the page's model type and the symbol's title.
            MTCompleteModel created = workspace.createModel(model.getModelType(), symbol.getTitle());
            List<String> breakdowns = new ArrayList<>(symbol.getBreakdownUUIDs());
            breakdowns.add(created.getUUID());
            symbol.setBreakdownUUIDs(breakdowns);
            // The symbol is saved through the model's error handler, outside edit(), so linking a
            // breakdown leaves no undo step.
            symbol.queueSave(model.getDefaultErrorHandler());
            if (shell != null) {
                shell.open(created);
            }
        };
        if (existing.isEmpty()) {
            create.run();
        } else {
            // The dialog's owner is the Frame around this page, or null when there is none.
            ExistingBreakdownsDialog.showBreakdowns((Frame) SwingUtilities.getAncestorOfClass(Frame.class, this),
                    existing, false, h -> shell.open(h), create);
        }
    }

    /** Writes a picture of the model in the exporter's format. */
    void export(ModelImageExporter exporter, File file) throws IOException {
        Rectangle area = ModelRenderer.area(model);
        // The stream is closed by try-with-resources even when the exporter throws.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // The exporter gets the area's size and a painter; translating by minus the area's
            // origin, for example (-40, -30) for an area at (40, 30), puts the drawing's top left
            // at the image's origin.
            exporter.export(area.getSize(), g -> {
                g.translate(-area.x, -area.y);
                ModelRenderer.paint(g, model, language());
            }, out);
        }
    }

    private void export() {
        JFileChooser chooser = new JFileChooser();
        // Only the exporters' filters are offered, so the chosen filter always names an exporter.
        chooser.setAcceptAllFileFilterUsed(false);
        List<ModelImageExporter> exporters = ExtensionFramework.getServices(ModelImageExporter.class);
        exporters.forEach(x -> chooser.addChoosableFileFilter(new FileNameExtensionFilter(x.getName(), x.getExtension())));
        chooser.setSelectedFile(new File(model.getModelData().getTitle()));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The exporter is found by its name matching the filter description; with two equal names
        // the first wins.
        ModelImageExporter exporter = exporters.stream()
                .filter(x -> x.getName().equals(chooser.getFileFilter().getDescription())).findFirst().get();
        File file = chooser.getSelectedFile();
        // Adds the extension unless the name already ends with it, ignoring case: "plan" becomes
        // "plan.png", "Plan.PNG" stays.
        if (!file.getName().toLowerCase().endsWith("." + exporter.getExtension())) {
            file = new File(file.getPath() + "." + exporter.getExtension());
        }
        try {
            export(exporter, file);
        } catch (IOException ex) {
            // A write failure shows its message in red in the status line.
            refuse(ex.getMessage());
        }
    }

    private JPopupMenu layerMenu() {
        JPopupMenu menu = new JPopupMenu();
        Collection<MTLayerType> visible = model.getVisibleLayerTypes();
        JMenu opacity = new JMenu(text("ModelingPage.opacity"));
        for (MTLayerType type : model.getLayerTypes()) {
            menu.add(check(type.getTitle(), visible.contains(type), on -> {
                // Rebuilt from the current visible types: the type is removed and added back only
                // when checked, so it never appears twice.
                List<MTLayerType> shown = new ArrayList<>(model.getVisibleLayerTypes());
                shown.remove(type);
                if (on) {
                    shown.add(type);
                }
                model.setVisibleLayerTypes(shown);
            }));
            // A percentage becomes a fraction: 75 % is 0.75f.
            opacity.add(menu(type.getTitle(), List.of(100, 75, 50, 25), p -> p + " %",
                    p -> model.setLayerTypeOpacity(type, p / 100f)));
        }
        menu.add(opacity);
        menu.add(item("ModelingPage.newLayer", () -> {
            String title = JOptionPane.showInputDialog(this, text("ModelingPage.title"));
            // Cancel or a blank title does nothing; the lock is asked for only after a title was
            // given, and the new layer bypasses edit(), so it leaves no undo step.
            if (title != null && !title.isBlank() && writable()) {
                // One above the highest z order: layers at 0 and 3 give 4, no layers give 1.
                int z = model.getLayerTypes().stream().mapToInt(MTLayerType::getZOrder).max().orElse(0) + 1;
                model.addLayerType(new PageLayerType(title.trim(), z));
            }
        }));
        // Only layer types of the model data with a non-negative ID are offered for removal.
        menu.add(menu(text("ModelingPage.removeLayer"), model.getModelData().getLayerTypes().stream()
                .filter(t -> t.getID() >= 0).collect(Collectors.toList()), MTLayerType::getTitle, t -> {
                    if (writable()) {
                        model.removeLayerType(t);
                    }
                }));
        return menu;
    }

    /** The context menu for the selection; the point is where it was asked for. */
    JPopupMenu contextMenu(Point at) {
        // The menu is built from the selection as it is now; its actions capture s, vs, es and
        // lead and use them when chosen.
        DefaultSelection s = selection();
        Collection<MTCompleteVertex> vs = s.getVertices();
        Collection<MTCompleteEdge> es = s.getEdges();
        MTCompleteVertex lead = s.getLeadSelection();
        JPopupMenu menu = new JPopupMenu();
        if (!s.isEmpty()) {
            menu.add(item("ModelingPage.copy", this::copy));
            menu.add(item("ModelingPage.delete", this::removeSelection));
        }
        if (!copiedVertices.isEmpty()) {
            // Paste items use the clicked point as the top left of the copy.
            menu.add(item("ModelingPage.paste", () -> paste(false, at)));
            menu.add(item("ModelingPage.pasteDeep", () -> paste(true, at)));
        }
        if (vs.size() + es.size() == 1) {
            menu.add(item("ModelingPage.rename", this::rename));
        }
        if (!vs.isEmpty()) {
            menu.addSeparator();
            // Aligning is offered for two or more vertices, depth order only for one.
            if (vs.size() > 1) {
                menu.add(menu(text("ModelingPage.align"), Arrays.asList(ModelingModel.AlignType.values()),
                        t -> text("ModelingPage.align." + t), t -> edit(() -> model.alignVertices(s, t))));
            }
            menu.add(item("ModelingPage.defaultSize", () -> edit(() -> model.setDefaultSize(s))));
            menu.add(item("ModelingPage.defaultLabelSize", () -> edit(() -> model.setDefaultLabelSize(s))));
            if (vs.size() == 1) {
                menu.add(menu(text("ModelingPage.order"), Arrays.asList(ModelingModel.DepthPosition.values()),
                        p -> text("ModelingPage.order." + p), p -> edit(() -> model.moveOnDepth(lead, p))));
            }
            JMenu format = new JMenu(text("ModelingPage.format"));
            // Format items start from the lead vertex's current values and apply to every selected
            // vertex; a colour change keeps the lead's stroke, a width change keeps its colour.
            format.add(item("ModelingPage.borderColor", () -> color(lead.getBorderColor(),
                    c -> model.setVertexBorder(vs, lead.getBorderStroke(), c))));
            format.add(menu(text("ModelingPage.borderWidth"), WIDTHS, w -> w + " pt",
                    w -> edit(() -> model.setVertexBorder(vs, new BasicStroke(w), lead.getBorderColor()))));
            format.add(check(text("ModelingPage.showLabel"), lead.isShowLabel(), on -> edit(() -> model.setShowLabels(vs, on))));
            format.add(check(text("ModelingPage.centerLabel"), lead.isCenterLabel(),
                    on -> edit(() -> model.setCenterLabels(vs, on))));
            format.add(check(text("ModelingPage.lockProportions"), lead.isLockedProportions(),
                    on -> edit(() -> model.setLockProportions(vs, on))));
            format.add(check(text("ModelingPage.holder"), lead.isHolder(), on -> edit(() -> model.setHolder(vs, on))));
            format.add(check(text("ModelingPage.freeze"), lead.isFrozen(), on -> edit(() -> model.setFreeze(s, on))));
            format.add(check(text("ModelingPage.home"), lead.isOwningSymbol(), on -> edit(() -> model.setModelAsHome(vs, on))));
            format.add(check(text("ModelingPage.translated"), lead.getSymbol().isTranslated(language()),
                    on -> edit(() -> model.setVerticesTranslated(vs, language(), on))));
            // Copying the lead's label position needs at least one other vertex.
            if (vs.size() > 1) {
                format.add(item("ModelingPage.copyLabelPosition", () -> edit(() -> model.setLabelBounds(vs, lead))));
            }
            labelFormat(format, vs, es);
            menu.add(format);
            menu.add(menu(text("ModelingPage.symbolType"), model.getSymbolTypes(), SymbolType::getName,
                    t -> edit(() -> {
                        // A refused type change shows its message, yet any edit the result holds
                        // is still returned; a null result counts as no change.
                        ModelingModel.SymbolTypeChangeResult r = model.setSymbolType(vs, t.getVariants().get(0));
                        if (r != null && !r.result().isOk()) {
                            refuse(r.result().getFailMessage());
                        }
                        return r == null ? null : r.getUndoableEdit();
                    })));
            if (vs.size() == 1) {
                // Candidates are all symbols of the model data except the lead's own.
                List<MTCompleteSymbol> others = new ArrayList<>(model.getModelData().getSymbols());
                others.remove(lead.getSymbol());
                menu.add(menu(text("ModelingPage.replaceSymbol"), others, MTCompleteSymbol::getTitle,
                        other -> edit(() -> model.replaceSymbol(lead, other))));
                menu.add(item("ModelingPage.breakdown", () -> breakdown(lead)));
            }
            menu.add(menu(text("ModelingPage.moveToLayer"), model.getModelData().getLayerTypes(), MTLayerType::getTitle,
                    t -> edit(() -> model.moveToLayer(vs, t))));
            // The pattern item appears only for exactly two vertices the model has a pattern for,
            // passed in the selection's iteration order.
            List<MTCompleteVertex> two = new ArrayList<>(vs);
            if (two.size() == 2 && model.hasPattern(two.get(0), two.get(1))) {
                menu.add(item("ModelingPage.insertPattern", () -> edit(() -> model.addPattern(two.get(0), two.get(1), router()))));
            }
        }
        if (!es.isEmpty()) {
            menu.addSeparator();
            // The line format items start from the first selected edge's values and apply to all
            // selected edges.
            MTCompleteEdge edge = es.iterator().next();
            JMenu format = new JMenu(text("ModelingPage.lineFormat"));
            format.add(item("ModelingPage.lineColor", () -> color(edge.getStrokeColor(),
                    c -> model.setEdgeStroke(es, edge.getStroke(), c))));
            format.add(menu(text("ModelingPage.lineWidth"), WIDTHS, w -> w + " pt",
                    w -> edit(() -> model.setEdgeStroke(es, new BasicStroke(w), edge.getStrokeColor()))));
            format.add(check(text("ModelingPage.hideArrows"), edge.isHideArrows(), on -> edit(() -> model.setHideArrow(es, on))));
            format.add(check(text("ModelingPage.labelAlongLine"), edge.isLabelAlongLine(),
                    on -> edit(() -> model.toggleEdgeLabelRotation(es))));
            format.add(check(text("ModelingPage.translated"), edge.isTranslated(language()),
                    on -> edit(() -> model.setEdgesTranslated(es, language(), on))));
            // With vertices selected, the label items were already added above with both
            // collections.
            if (vs.isEmpty()) {
                labelFormat(format, vs, es);
            }
            menu.add(format);
            menu.add(menu(text("ModelingPage.edgeType"), model.getEdgeTypes(), EdgeType::getName,
                    t -> edit(() -> model.setEdgeType(es, t))));
            menu.add(item("ModelingPage.reverse", () -> edit(() -> model.reverseDirection(s))));
            menu.add(menu(text("ModelingPage.router"), ExtensionFramework.getServices(EdgeRouter.class),
                    r -> text("ModelingPage.router." + r.getID()), r -> edit(() -> model.setEdgeRouter(edge, r))));
            menu.add(item("ModelingPage.refreshEdges", () -> edit(() -> model.refreshEdges(es))));
            menu.add(item("ModelingPage.straighten", () -> edit(() -> model.adjustEdges(es, false))));
            menu.add(item("ModelingPage.clearBends", () -> edit(() -> model.clearControlPoints(edge))));
            // The segment comes from the clicked point; a bend is offered only for a single edge
            // when the model finds a two-point segment there.
            Point[] segment = model.getSegment(at);
            if (es.size() == 1 && segment != null && segment.length == 2) {
                menu.add(item("ModelingPage.addBend", () -> edit(() -> model.addControlPoint(edge, segment, at))));
            }
        }
        return menu;
    }

    /** Label colour and font size of the selected vertices and edges. */
    private void labelFormat(JMenu format, Collection<MTCompleteVertex> vs, Collection<MTCompleteEdge> es) {
        // The font comes from the first vertex, else the first edge; both callers pass at least
        // one non-empty collection.
        Font font = !vs.isEmpty() ? vs.iterator().next().getLabelFont() : es.iterator().next().getLabelFont();
        // The colour edits for vertices and edges come back as one list, so edit() makes them one
        // undo step; the chooser starts at black.
        format.add(item("ModelingPage.labelColor", () -> color(Color.BLACK, c -> List.of(
                model.setVertexLabelColor(vs, c), model.setEdgeLabelColor(es, c)))));
        // A size change keeps the style, and the bold check keeps the size, since
        // deriveFont(float) sets only the size and deriveFont(int) only the style.
        format.add(menu(text("ModelingPage.labelSize"), FONT_SIZES, String::valueOf, size -> edit(() -> List.of(
                model.setVertexLabelFont(vs, font.deriveFont((float) size)),
                model.setEdgeLabelFont(es, font.deriveFont((float) size))))));
        format.add(check(text("ModelingPage.bold"), font.isBold(), on -> edit(() -> List.of(
                model.setVertexLabelFont(vs, font.deriveFont(on ? Font.BOLD : Font.PLAIN)),
                model.setEdgeLabelFont(es, font.deriveFont(on ? Font.BOLD : Font.PLAIN))))));
    }

    private void color(Color initial, Function<Color, Object> command) {
        // Cancel returns null, and then nothing changes.
        Color c = JColorChooser.showDialog(this, text("ModelingPage.color"), initial);
        if (c != null) {
            // color() is called from menu actions that do not use edit() themselves, so the colour
            // change gets the lock check and one undo step here.
            edit(() -> command.apply(c));
        }
    }

    @Override
    public void modelChanged(ModelingModelEvent e) {
        // While an event is still adjusting only the canvas repaints; selection and layout are
        // refreshed on the final event.
        if (!e.isValueAdjusting()) {
            keepSelection();
            canvas.revalidate();
        }
        canvas.repaint();
    }

    @Override
    public void modelLoaded(ModelingModelEvent e) {
        keepSelection();
        // A loaded model can differ in write rights, so the status is refreshed too.
        updateStatus();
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

    /** A layer type made on the page; the model's store takes it over by its title. */
    static final class PageLayerType implements MTLayerType {

        /**
         * Titles identify these layer types in equals and hashCode.
         */
        private final String title;
        private int zOrder;

        PageLayerType(String title, int zOrder) {
            this.title = title;
            this.zOrder = zOrder;
        }

        @Override
        public long getID() {
            // Always 0, which passes the non-negative ID filter of the remove layer menu.
            return 0;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public int getZOrder() {
            return zOrder;
        }

        @Override
        public void setZOrder(int zOrder) {
            this.zOrder = zOrder;
        }

        @Override
        public Collection<SymbolType> getSymbolTypes() {
            return List.of();
        }

        @Override
        public boolean equals(Object o) {
            // Equal to any layer type with a non-negative ID and the same title, whatever its
            // class, so contains and remove on layer lists match by title.
            return o instanceof MTLayerType && ((MTLayerType) o).getID() >= 0 && title.equals(((MTLayerType) o).getTitle());
        }

        @Override
        public int hashCode() {
            // Based on the title alone, matching the title-based equals.
            return title.hashCode();
        }
    }
}
