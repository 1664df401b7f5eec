/*
 * Adapts one loaded diagram model to the editing interface used by the modeling view. Mutating
 * calls check model ownership or the modeling rules, wrap the change in an undoable edit that is
 * saved at once, and most then notify both the ModelingModelListener list and the plain
 * ModelListener list. Store listeners registered in the constructor react to remote changes by
 * reloading on the Swing event thread through a ReloadWorker, which swaps the model field and
 * rebuilds the layer state. Layer visibility and opacity are tracked per layer type in layerTypes,
 * while visibleLayers holds the concrete layers drawn; hit-testing and the visible-element queries
 * read from both. Interactive moves and resizes are split into a start call, repeated update calls
 * and a finish or cancel call, which share the moveEdit or resizeEdit field.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.ApplicationProfileDudemeister;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.StateEdit;
import javax.swing.undo.StateEditable;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTEdit;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.impl.edit.AddEdgeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.AddSymbolEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.AlignEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.CopySubmodelEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.DeepCopySubmodelEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.EdgeAttributeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.EdgeControlPointEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.FreezeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.MoveEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.MoveToLayerEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.RefreshEdgeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.RemoveSubmodelEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.ResizeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.ReverseDirectionEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.SwitchSymbolTypeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.SymbolAttributeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.SymbolTitleEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.VertexAttributeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.ZMoveEdit;
import se.pelrabex.mt.shell.modeling.impl.snap.Snap;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapManager;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.tools.text.TextPainter;

/**
 * The default implementation of {@link ModelingModel}.
 */
public class DefaultModelingModel implements ModelingModel, MTLanguageListener {
    /**
     * A shared language dependent string resource bundle
     */
    protected static final ResourceBundle langBundle = Babel
            .getInstance().getLanguageBundle();

    /**
     * The maximum width and height of a model.
     */
    private static final int MAX_MODEL_SIZE = 20000;

    /**
     * Whether edge labels are rotated along their edges.
     */
    public static boolean rotateEdgeLabels = false;

    /**
     * A reference to the main application shell
     */
    private ShellImpl shell;

    /**
     * The store of the current user
     */
    private MTStore store;

    /**
     * a list of layers to be drawn, it's a snapshot of layers so the drawing
     * order remains the same for one model.
     */
    private List<MTCompleteLayer> visibleLayers;

    /**
     * A list of layer types known to this model
     */
    private Map<MTLayerType, LayerTypeVisibility> layerTypes;

    /**
     * A list of symbol types available to this model, i.e. all symbol types that
     * may be created. Cached.
     */
    private List<SymbolType> symbolTypes;

    /**
     * Edge types allowed in this model. rebuildAvailableTypes clears and refills this list
     * together with symbolTypes from the model extensions, filtered by the modeling rules.
     * getEdgeTypes returns this same list, so callers holding it see the new contents after a
     * rebuild.
     */
    private List<EdgeType> edgeTypes;

    /**
     * The model encapsulated by this instance of the facade
     */
    private MTCompleteModel model;

    /**
     * Tracks the lock on the current model. It is created for the constructor's model, pointed at
     * the new model whenever ReloadWorker.done swaps one in, and reports errors through the
     * thread-aware handler.
     */
    private LockState lockState;

    /**
     * The EventListenerList of this class; used to manage
     * <code>ModelingModelListener</code>
     */
    private EventListenerList listeners;

    /**
     * Used to handle undo/redo edits and facilitate merging of move/resize
     * operations
     */
    private MoveEdit moveEdit;

    /**
     * Resize in progress between startResize and finishResize or cancelResize. While it is null,
     * resize does nothing.
     */
    private ResizeEdit resizeEdit;

    /**
     * Direction captured at startResize and reused by every later resize call, both for the
     * canResize check and for the resize itself.
     */
    private ModelingModel.Direction resizeDirection;

    /**
     * Shared grid singleton handed to the move, resize and align edits; setAlignToGrid does
     * nothing while it is switched off.
     */
    private Grid grid;

    /**
     * The fallback handler for remote change errors
     */
    private volatile MTRemoteChangeHandler defaultErrorHandler;

    /**
     * Rule sets consulted by canCreateEdge, canAddSymbol, canRemove, the copy checks, type changes
     * and rebuildAvailableTypes; each set is applied only when its applyTo accepts the model type.
     * Replacing the list through setModelingRules rebuilds the available symbol and edge types.
     */
    private List<ModelingRules> modelingRules = new ArrayList<>();

    /**
     * Extensions whose model types supply the symbol and edge type families. When this is null,
     * rebuildAvailableTypes leaves both type lists empty.
     */
    private Collection<ModelExtension> modelExtensions = new ArrayList<>();

    private List<DrawableFactory> drawableFactories = new ArrayList<>();

    /**
     * Look-and-feel contributions queried through ModelingLookAndFeel.findPrio for sizes,
     * movability, label visibility, patterns and view filters. When no contribution answers, each
     * query falls back to a default given at its call site.
     */
    private List<ModelingLookAndFeel> lafs = new ArrayList<>();

    /**
     * Second set of listeners. The fire methods notify them after the ModelingModelListener
     * entries and pass only the raw model, the adjusting flag and the thread-aware error handler.
     * The loaded, language and type-change events are not sent to them.
     */
    private List<ModelListener> modelListeners = new ArrayList<>();

    /**
     * Queues the given edits in the store.
     *
     * @param edits the edits to queue
     */
    public void queueEdits(LinkedHashSet<MTEdit> edits) {
        // Hands the edits straight to the store without creating an undoable edit or firing any
        // event; the LinkedHashSet keeps them in insertion order.
        this.store.queueEdits(edits);
    }

    /**
     * Fills the gap between two vertices with a run of new symbols taken from the highest-priority
     * look-and-feel pattern for their variants, then links them with default edges. Returns one
     * edit per added symbol and one per created edge, or an empty list when no pattern applies.
     */
    @Override
    public List<UndoableEdit> addPattern(MTCompleteVertex start,
            MTCompleteVertex stop, EdgeRouter router) {
        if (!hasPattern(start, stop)) {
            return new ArrayList<>();
        }

        if (start.getBounds().getLocation().x > stop.getBounds().getLocation().x) {
            // start must always be leftmost, stop rightmost of both
            MTCompleteVertex tmp = stop;
            stop = start;
            start = tmp;
        }

        List<UndoableEdit> result = new ArrayList<>();

        ModelingLookAndFeel.Pattern pattern = getDefaultPattern(
                this.model.getType(), start.getVariant(), stop.getVariant());

        if (pattern == null) {
            // cannot happen by hasPattern, whatever.
            return new ArrayList<>();
        }

        Rectangle startBounds = start.getBounds();
        Rectangle endBounds = stop.getBounds();
        Point startPoint = startBounds.getLocation();
        Point endPoint = endBounds.getLocation();

        double spaceToFill;

        // Worked horizontal example: start at x=100 with width 50 and stop at x=400 give
        // spaceToFill = 400 - (100 + 50) = 250. Placement then begins at (150, centerY), where
        // centerY is taken from start or stop depending on centerAroundStart.
        if (pattern.isHorizontal()) {
            double center = pattern.centerAroundStart() ? startBounds
                    .getCenterY() : endBounds.getCenterY();
            spaceToFill = endPoint.x - (startPoint.x + startBounds.width);
            startPoint = new Point(startPoint.x + startBounds.width,
                    (int) center);
        } else {
            // The vertical case mirrors this on the y axis. For example, start at y=0 with height
            // 40 and stop at y=200 leave 160 pixels to fill, and placement begins at (centerX,
            // 40).
            double center = pattern.centerAroundStart() ? startBounds
                    .getCenterX() : endBounds.getCenterX();
            spaceToFill = endPoint.y - (startPoint.y + startBounds.height);
            startPoint = new Point((int) center,
                    startPoint.y + startBounds.height);
        }

        // Pairs each pattern variant with the size from getDefaultSize. lazyPattern receives these
        // pairs along with the neverEndOn constraint, the start point, the space, the gap and the
        // direction.
        List<DefaultModelingPattern.VariantDimension> dimensionalPattern = new ArrayList<>();

        List<MTCompleteSymbol> addedSymbols = new ArrayList<>();
        for (SymbolVariant variant : pattern.getPattern()) {
            dimensionalPattern.add(new DefaultModelingPattern.VariantDimension(
                    variant, getDefaultSize(variant)));
        }

        // Positions are produced lazily by the iterator; each SemiVertex supplies one variant and
        // the bounds to place it at.
        Iterator<DefaultModelingPattern.SemiVertex> semiVertices = DefaultModelingPattern.lazyPattern(
                dimensionalPattern, pattern.neverEndOn(), startPoint,
                spaceToFill, pattern.getGap(), pattern.isHorizontal());

        while (semiVertices.hasNext()) {
            DefaultModelingPattern.SemiVertex semiVertex = semiVertices.next();
            // Each step creates a fresh workspace symbol with a random UUID and an empty title,
            // queues its save, and places it through addSymbol. addSymbol runs canAddSymbol and
            // throws ValidationException if the rules refuse the symbol.
            MTCompleteSymbol symbol = this.store.getCurrentWorkspace().createSymbol(
                    semiVertex.getVertexVariant(),
                    UUID.randomUUID().toString());
            symbol.setTitle("");
            symbol.queueSave(threadAwareErrorHandler);
            UndoableEdit partResult = addSymbol(symbol, true,
                    semiVertex.getVertexBounds(), getDefaultFont(),
                    getDefaultFontColor());
            result.add(partResult);
            addedSymbols.add(symbol);
        }

        // Edges start from the start vertex. In a SEQUENTIAL pattern each new vertex becomes the
        // source of the next edge, which forms the chain start -> s1 -> s2 -> stop. For any other
        // pattern type every edge leaves start, so start fans out to each new symbol and also
        // links directly to stop.
        MTCompleteVertex from = start;

        for (MTCompleteSymbol symbol : addedSymbols) {
            // getVertexFor searches the model for the vertex showing the new symbol; when none is
            // found, no edge is added for that symbol.
            MTCompleteVertex to = getVertexFor(symbol);

            if (to != null) {
                // createDefaultEdge returns null when no edge type is recommended for the pair, so
                // such a pair stays unconnected.
                UndoableEdit edit = createDefaultEdge(router, from, to);
                if (edit != null) {
                    result.add(edit);
                }
            }

            if (pattern.getType() == ModelingLookAndFeel.Pattern.PatternType.SEQUENTIAL) {
                from = to;
            }

        }

        // connect last symbol to stop
        MTCompleteVertex to = stop;
        UndoableEdit edit = createDefaultEdge(router, from, to);
        if (edit != null) {
            result.add(edit);
        }

        return result;

    }

    /**
     * Builds an edge between two vertices. The router supplies default control points for the two
     * outlines with a from angle of 0 and a to angle of PI, and the edge type is the first one
     * EdgeTypeResolver recommends for this pair under the current rules. Returns null without
     * creating anything when no type is recommended; createEdge can still throw
     * ValidationException if canCreateEdge rejects the pair.
     */
    private UndoableEdit createDefaultEdge(EdgeRouter router,
            MTCompleteVertex from, MTCompleteVertex to) {
        Shape fromShape = from.getDrawable().getOutline(from.getBounds());
        Shape toShape = to.getDrawable().getOutline(to.getBounds());
        double fromAngle = 0.0;
        double toAngle = Math.PI;
        List<Point> ctrlPoints = router.getDefaultControlPoints(fromShape,
                toShape, fromAngle, toAngle);
        List<EdgeType> recommended = EdgeTypeResolver.recommended(
                this.edgeTypes, this.modelingRules, from, to);
        if (!recommended.isEmpty()) {
            return createEdge(recommended.get(0), router,
                    from, to, ctrlPoints, "", getDefaultFont(),
                    getDefaultFontColor());
        }
        return null;
    }

    /**
     * True when a look-and-feel supplies a non-empty pattern for the two vertices' variants in
     * this model type. addPattern checks this first and returns an empty list when it is false.
     */
    @Override
    public boolean hasPattern(MTCompleteVertex start, MTCompleteVertex stop) {
        ModelingLookAndFeel.Pattern pattern = getDefaultPattern(
                this.model.getType(), start.getVariant(), stop.getVariant());
        return pattern != null && !pattern.getPattern().isEmpty();
    }

    /**
     * Asks the look-and-feels in priority order through findPrio for a pattern between the two
     * variants, discards an empty pattern, and returns null when nothing remains.
     */
    private ModelingLookAndFeel.Pattern getDefaultPattern(ModelType type,
            SymbolVariant start, SymbolVariant end) {
        return ModelingLookAndFeel
                .findPrio(lafs, type,
                        laf -> laf.getPattern(type, start,
                                end)).filter(pattern -> !pattern.getPattern().isEmpty())
                .orElse(null);
    }

    /**
     * Linear scan over all vertices that compares symbols with equals; returns the first vertex
     * whose symbol matches, or null.
     */
    private MTCompleteVertex getVertexFor(MTCompleteSymbol symbol) {
        // ineffective, but better not run this so much.
        for (MTCompleteVertex v : this.model.getVertices()) {
            if (v.getSymbol().equals(symbol)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Turns label rotation on for all given edges if at least one is not yet rotated, and off for
     * all of them otherwise. For example, with one rotated edge and one unrotated edge, both end
     * up rotated. The chosen value is also stored in the static rotateEdgeLabels flag, which every
     * instance shares; the edit is then applied and saved, and a model change is fired.
     */
    UndoableEdit toggleEdgeLabelRotation(Collection<MTCompleteEdge> edges) {
        boolean turnOn = false;
        for (MTCompleteEdge edge : edges) {
            if (!edge.isLabelAlongLine()) {
                turnOn = true;
                break;
            }
        }
        final boolean labelAlongLine = turnOn;
        EdgeAttributeEdit<Boolean> edit = new EdgeAttributeEdit<Boolean>(this,
                edges, this.threadAwareErrorHandler) {

                    @Override
                    protected void doSetAttribute(MTCompleteEdge edge) {
                        // Records each edge's previous flag before overwriting it, so
                        // undoSetAttribute can restore each edge to its own former state.
                        setOldAttribute(edge, edge.isLabelAlongLine());
                        edge.setLabelAlongLine(labelAlongLine);
                    }

                    @Override
                    protected void undoSetAttribute(MTCompleteEdge edge) {
                        edge.setLabelAlongLine(getOldAttribute(edge));
                    }
                };
        rotateEdgeLabels = labelAlongLine;
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Per-layer-type view state, starting as visible and fully opaque. equals and hashCode compare
     * these values, so updateVisibleLayers can detect any change by comparing whole layerTypes
     * maps.
     */
    private class LayerTypeVisibility {
        boolean visible = true;
        float opacity = 1f;

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final LayerTypeVisibility other = (LayerTypeVisibility) obj;
            if (this.visible != other.visible) {
                return false;
            }
            // Comparing raw float bits keeps equals consistent with hashCode, including for NaN
            // and for 0.0 versus -0.0.
            if (Float.floatToIntBits(this.opacity) != Float.floatToIntBits(other.opacity)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Multiply-and-add hash over the two fields with seed 7 and factor 97.
            int hash = 7;
            hash = 97 * hash + (this.visible ? 1 : 0);
            hash = 97 * hash + Float.floatToIntBits(this.opacity);
            return hash;
        }
    }

    /**
     * Listens to symbol store notifications. Only new revisions and symbol changes are acted on,
     * and both move their work onto the Swing event thread before reading the model; additions,
     * removals, revision changes and locks are ignored.
     */
    private MTSymbolStoreListener dataSymbolChangeListener = new MTSymbolStoreListener() {

        public void symbolAdded(MTSymbol symbol, MTWorkspace workspace,
                MTRepository repo) {
        }

        public void symbolRemoved(MTSymbol symbol, MTWorkspace workspace,
                MTRepository repo) {
        }

        public void revisionChanged(MTSymbol symbol, MTWorkspace workspace,
                MTRepository repo) {
        }

        public void revisionCreated(final MTSymbol symbol,
                final Collection<MTModel> models, final MTWorkspace workspace,
                final MTRepository repo) {
            // Reloads this diagram when one of its symbols got a new revision in the current
            // workspace while this model is not among the models that received new revisions. The
            // check runs on the event thread, where ReloadWorker.done also swaps the model.
            Runnable swingRunner = new Runnable() {
                @Override
                public void run() {
                    if (DefaultModelingModel.this.store.getCurrentWorkspace().equals(workspace)) {
                        boolean hasSymbol = false;
                        // The loop does not stop at the first match; the flag only records whether
                        // any shown symbol has the same UUID.
                        for (MTCompleteSymbol currentSymbol : DefaultModelingModel.this.model.getSymbols()) {
                            if (currentSymbol.getUUID().equals(symbol.getUUID())) {
                                hasSymbol = true;
                            }
                        }
                        boolean modelHasNewRevision = false;
                        for (MTModel newRevision : models) {
                            if (newRevision.getUUID().equals(DefaultModelingModel.this.model.getUUID())) {
                                modelHasNewRevision = true;
                            }
                        }
                        if (hasSymbol && !modelHasNewRevision) {
                            DefaultModelingModel.this.reload();
                        }
                    }
                }
            };

            SwingUtilities.invokeLater(swingRunner);
        }

        public void revisionLocked(MTSymbol symbol, MTWorkspace workspace,
                MTRepository repo) {
        }

        // Filters by event type on the event thread. Title events and type 1 fire a model change
        // if any vertex shows the symbol. Type 3 copies label bounds from the event into matching
        // vertices and then fires a change in every case. Other types are dropped.
        public void symbolChanged(final MTSymbol symbol,
                final SymbolChangeEvent event) {
            // we're being called on the modified symbol callback. let's check
            // whether we need a refresh to display the new symbol.
            // filter add/remove, check for affected symbol
            Runnable swingRunner = new Runnable() {
                @Override
                public void run() {
                    if (event.getEventType() == SymbolChangeEvent.TITLE
                            || event.getEventType() == 1) {
                        for (MTCompleteVertex vertex : getVertices()) {
                            if (vertex.getSymbol().equals(symbol)) {
                                fireModelChanged();
                                return;
                            }
                        }
                    } else if (event.getEventType() == 3) {
                        // The event maps a vertex ID to a map from language ID to new label
                        // bounds; vertices or languages missing from it keep their current bounds.
                        Map<Long, Map> labelBounds = event.getLabelBounds();
                        for (MTCompleteVertex vertex : getVertices()) {
                            if (labelBounds.containsKey(vertex.getID())) {
                                Map<Long, Rectangle> bounds = labelBounds.get(vertex.getID());
                                for (MTLanguage language : vertex.getLanguages()) {
                                    if (bounds.containsKey(language.getID())) {
                                        vertex.setLabelBounds(language, bounds.get(language.getID()));
                                    }
                                }
                            }
                        }
                        fireModelChanged();
                    }
                    // else drop
                    // if no reference to symbol found in this model, drop too
                }
            };

            SwingUtilities.invokeLater(swingRunner);
        }

    };

    /**
     * Listens to model store notifications and defers UI-facing work to the event thread.
     */
    private MTModelStoreListener dataModelChangeListener = new MTModelStoreAdapter() {

        public void modelRemoved(String modelUUID, ModelType type,
                MTWorkspace workspace, MTRepository repo) {
            // When this diagram's model is removed in the current workspace, fires event 12 later
            // on the event thread. Independently of that check, the removed model's UUID is
            // stripped from the breakdown list of every vertex's symbol, working on a copy that is
            // passed back through setBreakdownUUIDs.
            if (getModelData().getUUID().equals(modelUUID)
                    && DefaultModelingModel.this.store.getCurrentWorkspace().equals(workspace)) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        fireModelChanged(12);
                    }
                });
            }

            // remove references to the removed model from the symbols' breakdowns
            for (MTCompleteVertex vertex : getVertices()) {
                Collection<String> breakdowns = vertex.getSymbol().getBreakdownUUIDs();
                if (breakdowns != null && breakdowns.contains(modelUUID)) {
                    breakdowns = new ArrayList<>(breakdowns);
                    breakdowns.remove(modelUUID);
                    vertex.getSymbol().setBreakdownUUIDs(breakdowns);
                }
            }
        }

        public void revisionLocked(final MTModel model, MTWorkspace workspace,
                MTRepository repo) {
            // Reloads through reload() on the event thread when the locked model equals this one;
            // unlike the revision callbacks, it does not compare workspaces.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (model.equals(getModelData())) {
                        reload();
                    }
                }
            });
        }

        public void revisionCreated(final MTModel model, MTWorkspace workspace,
                MTRepository repo) {
            // Loads the new revision in the background with ReloadWorker(model) when it has this
            // model's UUID and belongs to the current workspace, so the diagram switches to that
            // revision instead of reloading the old one.
            Runnable swingRunner = new Runnable() {
                @Override
                public void run() {
                    if (DefaultModelingModel.this.store.getCurrentWorkspace().equals(workspace)
                            && model.getUUID().equals(getModelData().getUUID())) {
                        new ReloadWorker(model).execute();
                    }

                }
            };
            SwingUtilities.invokeLater(swingRunner);
        }

        public void revisionChanged(final MTModel model, MTWorkspace workspace,
                MTRepository repo) {
            // Handled the same way as revisionCreated: a matching revision is loaded through
            // ReloadWorker(model).
            Runnable swingRunner = new Runnable() {
                @Override
                public void run() {
                    if (DefaultModelingModel.this.store.getCurrentWorkspace().equals(workspace)
                            && model.getUUID().equals(getModelData().getUUID())) {
                        new ReloadWorker(model).execute();
                    }

                }
            };
            SwingUtilities.invokeLater(swingRunner);
        }

        public void modelChanged(final MTModelHeader model, ModelChangeEvent cEvent) {
            final ModelChangeEvent event = cEvent;
            // Reloads only for event type 2 and layer events on this exact model. The reload is
            // posted to the event queue a second time from inside the first runnable, so it runs
            // after the events already queued at that point.
            Runnable swingRunner = new Runnable() {
                @Override
                public void run() {
                    if (model.equals(DefaultModelingModel.this.model)) {
                        // only reload on update and layer change events
                        if (event.getEventType() == 2
                                || event.getEventType() == ModelChangeEvent.LAYER) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    reload();
                                }
                            });
                        }
                    }
                }
            };
            SwingUtilities.invokeLater(swingRunner);

        }

    };

    /**
     * @param drawableFactories the drawableFactories to set
     */
    public void setDrawableFactories(List<DrawableFactory> drawableFactories) {
        this.drawableFactories = drawableFactories;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller affect every later
     * findPrio query.
     */
    public List<ModelingLookAndFeel> getModelingLookAndFeels() {
        return lafs;
    }

    /**
     * Replaces the list reference; unlike setModelingRules, nothing is recomputed.
     */
    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs) {
        this.lafs = lafs;
    }

    /**
     * Replaces the whole list of plain model listeners that the fire methods notify.
     */
    public void setModelListeners(List<ModelListener> modelListeners) {
        this.modelListeners = modelListeners;
    }

    /**
     * Returns the default font to be used for symbol labels and edge captions
     * from the repository configuration. If the application profile uses an
     * international font, the Dialog family is used with the same style and
     * size.
     *
     * @return the default font
     */
    public Font getDefaultFont() {
        Font defaultFont = RepositoryConfigurationDudemeister.instance().getDefaultFont();
        if (ApplicationProfileDudemeister.instance().isInternationalFont()) {
            defaultFont = new Font("Dialog", defaultFont.getStyle(),
                    defaultFont.getSize());
        }
        return defaultFont;
    }

    /**
     * Returns the default font color.
     *
     * @return the default font color, will always be black
     */
    public Color getDefaultFontColor() {
        return Color.BLACK;
    }

    /**
     * The first look-and-feel that answers for this model type decides the size for this diagram
     * and variant; otherwise the variant's own default size is used. addPattern and
     * isValidSubModel rely on this value.
     */
    @Override
    public Dimension getDefaultSize(SymbolVariant variant) {
        return ModelingLookAndFeel.findPrio(lafs, getModelType(), laf -> laf.getDefaultSize(getModelData(), variant)).orElse(variant.getDefaultSize());
    }

    /**
     * Returns the live list of rule sets.
     */
    public List<ModelingRules> getModelingRules() {
        return modelingRules;
    }

    public void setModelingRules(List<ModelingRules> rules) {
        this.modelingRules = rules;
        // Rebuilding right away keeps symbolTypes and edgeTypes consistent with the new rules and
        // fires the symbol-type and edge-type change events.
        rebuildAvailableTypes();
    }

    /**
     * A handler that runs on the event dispatch thread in case of being called
     * from any other thread.
     */
    protected MTRemoteChangeHandler threadAwareErrorHandler = new MTRemoteChangeHandler() {

        // Forwards to whatever defaultErrorHandler is set at the time of the call, so a later
        // setDefaultErrorHandler also takes effect for edits already holding this wrapper. Remote
        // change exceptions are handled on the event thread, directly when already on it and
        // otherwise posted to the queue.
        @Override
        public void remoteChangeException(final MTRemoteChangeException ex) {
            Runnable swingRunner = new Runnable() {
                @Override
                public void run() {
                    DefaultModelingModel.this.defaultErrorHandler.remoteChangeException(ex);
                }
            };

            if (SwingUtilities.isEventDispatchThread()) {
                // already on the event dispatch thread
                swingRunner.run();
            } else {
                SwingUtilities.invokeLater(swingRunner);
            }
        }

        // Unknown errors are forwarded on the calling thread, without switching threads.
        @Override
        public void unknownError(Throwable ex) {
            DefaultModelingModel.this.defaultErrorHandler.unknownError(ex);
        }
    };

    /**
     * Orders layer types by ascending z-order. Equal z-orders compare as equal, so the stable
     * Collections.sort keeps their map iteration order.
     */
    private class LayerTypeComparator implements Comparator<MTLayerType> {
        @Override
        public int compare(MTLayerType o1, MTLayerType o2) {
            int z1 = o1.getZOrder();
            int z2 = o2.getZOrder();
            return z1 == z2 ? 0 : z1 < z2 ? -1 : 1;
        }
    }

    /**
     * Creates a new ModelingModel for the supplied model.
     *
     * @param store
     * @param model
     * @param extensions
     * @param shell a reference back to the main application (needed for
     * setBusy/getSnapManager)
     */
    public DefaultModelingModel(MTStore store, MTCompleteModel model,
            Collection<ModelExtension> extensions, ShellImpl shell) {
        super();
        this.shell = shell;
        this.store = store;
        this.model = model;
        // The lock state exists from here on, but it gets its error handler only at the end of the
        // constructor.
        this.lockState = new LockState(model);
        this.symbolTypes = new ArrayList<>();
        this.edgeTypes = new ArrayList<>();
        this.listeners = new EventListenerList();
        // Registers both store listeners; dispose removes them again, so each instance has to be
        // disposed when its diagram is closed.
        this.store.getModelStore().addMTModelStoreListener(this.dataModelChangeListener);
        store.getSymbolStore().addMTSymbolStoreListener(this.dataSymbolChangeListener);

        this.grid = Grid.instance();

        // setModelExtensions runs rebuildAvailableTypes, which needs the model and both type lists
        // set above. The type events it fires reach an empty listener list at this point.
        setModelExtensions(extensions);

        // resetLayers creates layerTypes and visibleLayers from scratch because both are still
        // null here, which makes every layer visible.
        resetLayers();
        // The loaded event is posted to the event queue, which gives the code that constructed
        // this object a chance to add listeners before it fires.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                fireModelLoaded();
            }
        });

        // Until setDefaultErrorHandler is called, remote change exceptions are rethrown wrapped in
        // a RuntimeException; unknownError is not overridden here.
        this.defaultErrorHandler = new MTRemoteChangeHandler() {

            @Override
            public void remoteChangeException(MTRemoteChangeException ex) {
                throw new RuntimeException(ex);
            }
        };
        // The lock state reports through the thread-aware wrapper, not through the raw handler.
        this.lockState.setErrorHandler(this.threadAwareErrorHandler);
    }

    public Grid getGrid() {
        return this.grid;
    }

    /**
     * Hands out the thread-aware wrapper rather than the stored handler, so callers get the
     * event-thread dispatch.
     */
    @Override
    public MTRemoteChangeHandler getDefaultErrorHandler() {
        return this.threadAwareErrorHandler;
    }

    @Override
    public void setDefaultErrorHandler(MTRemoteChangeHandler errorHandler) {
        // Null restores the rethrowing default instead of leaving the field empty, so the wrapper
        // always has a handler to call. The field is volatile, so a handler set here is visible to
        // background threads that call the wrapper.
        if (errorHandler == null) {
            this.defaultErrorHandler = new MTRemoteChangeHandler() {

                @Override
                public void remoteChangeException(MTRemoteChangeException ex) {
                    throw new RuntimeException(ex);
                }
            };
        } else {
            this.defaultErrorHandler = errorHandler;
        }
        this.lockState.setErrorHandler(this.threadAwareErrorHandler);
    }

    /**
     * The selection must first be movable. A label-only selection then counts as resizable;
     * otherwise every selected vertex must pass isResizable. Edges in the selection are checked
     * only through canMove.
     */
    @Override
    public boolean canResize(Selection selection,
            ModelingModel.Direction direction, Point offset) {
        if (!canMove(selection, offset)) {
            return false;
        }
        if (selection.isLabelSelection()) {
            return true;
        }

        for (MTCompleteVertex v : selection.getVertices()) {
            if (!isResizable(v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An answer from a look-and-feel wins. Without one, a vertex is resizable if its variant
     * allows the default size to be edited, or if its bounds already differ from the symbol
     * variant's default size. For example, a fixed-size variant with default 80x40 drawn at 100x40
     * still counts as resizable.
     */
    @Override
    public boolean isResizable(MTCompleteVertex vertex) {

        boolean canChange = vertex.getVariant().isDefaultSizeEditable();
        boolean notDefaultSize = !vertex.getSymbol().getVariant().getDefaultSize()
                .equals(vertex.getBounds().getSize());
        return ModelingLookAndFeel.findPrio(lafs, getModelType(), laf -> laf.isSizeEditable(vertex)).orElse(canChange || notDefaultSize);
    }

    /**
     * A label selection can always be moved; otherwise every vertex and edge in it must be
     * movable. The offset is not consulted, which is why startMove can pass (0, 0).
     */
    @Override
    public boolean canMove(Selection selection, Point offset) {
        if (selection.isLabelSelection()) {
            return true;
        }

        for (MTCompleteVertex v : selection.getVertices()) {
            if (!isMovable(v)) {
                return false;
            }
        }

        for (MTCompleteEdge e : selection.getEdges()) {
            if (!isMovable(e)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Defaults to movable when no look-and-feel answers.
     */
    @Override
    public boolean isMovable(MTCompleteVertex vertex) {
        return ModelingLookAndFeel.findPrio(lafs, getModelType(), laf -> laf.isMovable(vertex)).orElse(true);
    }

    /**
     * Same look-and-feel lookup for edges, again defaulting to movable.
     */
    @Override
    public boolean isMovable(MTCompleteEdge edge) {
        return ModelingLookAndFeel.findPrio(lafs, getModelType(), laf -> laf.isMovable(edge)).orElse(true);
    }

    /**
     * Returns the first failing result from the rule sets that apply to this model type, or the
     * shared OK. The control points are not passed to the rules.
     */
    @Override
    public ModelingRules.Result canCreateEdge(EdgeType type,
            MTCompleteVertex from, MTCompleteVertex to, List<Point> points) {
        for (ModelingRules rules : getModelingRules()) {
            if (rules.applyTo(getModelType())) {
                ModelingRules.Result r = rules.accept(getModelData(), type,
                        from, to);
                if (!r.isOk()) {
                    return r;
                }
            }
        }
        return OK;
    }

    /**
     * Each applicable rule set first checks the symbol type against the model type and then the
     * concrete symbol against this model; the first failure is returned.
     */
    @Override
    public ModelingRules.Result canAddSymbol(MTSymbol symbol) {
        boolean ok = true;
        for (ModelingRules rules : getModelingRules()) {
            if (rules.applyTo(getModelType())) {
                ModelingRules.Result r = rules.acceptSymbol(this.model.getType(),
                        symbol.getType());
                if (!r.isOk()) {
                    return r;
                }

                r = rules.accept(this.model, symbol);
                if (!r.isOk()) {
                    return r;
                }

            }
        }
        return OK;
    }

    /**
     * Wraps the collections in a temporary selection whose lead is the first vertex, or null when
     * there are no vertices, and asks each applicable rule set. The first failure is returned.
     */
    @Override
    public ModelingRules.Result canRemove(
            Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges) {
        MTCompleteVertex lead = vertices.isEmpty() ? null : vertices.iterator().next();
        DefaultSelection sel = new DefaultSelection(null, this.model, false, lead, vertices,
                edges, null, null);
        boolean ok = true;
        for (ModelingRules rules : getModelingRules()) {
            if (rules.applyTo(getModelType())) {
                ModelingRules.Result r = rules.canRemove(sel.getModel(), sel.getVertices(), sel.getEdges());
                if (!r.isOk()) {
                    return r;
                }
            }
        }
        return OK;
    }

    /**
     * Both copy variants share isValidSubModel; the target location is not checked.
     */
    @Override
    public ModelingRules.Result canCopySubmodel(
            Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point location) {
        return isValidSubModel(vertices, edges);
    }

    @Override
    public ModelingRules.Result canCopySubmodelUsingSymbol(
            Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point location) {
        return isValidSubModel(vertices, edges);
    }

    /**
     * Only the size-type alignments are checked; position alignments always pass. For those, a
     * non-resizable vertex must already match the lead's size in the dimension being aligned.
     * Example: with ALIGN_WIDTH and a non-resizable vertex of default size 80x40, the lead's size
     * gets height 40, so the check passes only if the lead is 80 wide.
     */
    @Override
    public boolean canAlignVertices(Selection selection,
            ModelingModel.AlignType type) {
        if (type == ModelingModel.AlignType.ALIGN_SIZE
                || type == ModelingModel.AlignType.ALIGN_WIDTH
                || type == ModelingModel.AlignType.ALIGN_HEIGHT) {
            MTCompleteVertex aligner = selection.getLeadSelection();
            if (aligner == null) {
                return true; // OK we need at least two participants for
                // alignment, but let check those in case someone passes garbage
            }
            // Rectangle.getSize returns a new Dimension, so changing alignSize below does not
            // resize the lead vertex.
            Dimension alignSize = aligner.getBounds().getSize();
            for (MTCompleteVertex v : selection.getVertices()) {
                if (!isResizable(v)) {
                    Dimension defaultSize = v.getVariant().getDefaultSize();
                    if (type == ModelingModel.AlignType.ALIGN_WIDTH) {
                        alignSize.height = defaultSize.height;
                    } else if (type == ModelingModel.AlignType.ALIGN_HEIGHT) {
                        alignSize.width = defaultSize.width;
                    }
                    if (!defaultSize.equals(alignSize)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Accepts any selection; setDefaultSize and setDefaultLabelSize still check model ownership
     * themselves.
     */
    @Override
    public boolean canSetDefaultSize(Selection selection) {
        return true;
    }

    @Override
    public void dispose() {
        // drop all listeners and unregister from the store
        this.listeners = new EventListenerList();
        this.store.getModelStore().removeMTModelStoreListener(this.dataModelChangeListener);
        this.store.getSymbolStore().removeMTSymbolStoreListener(this.dataSymbolChangeListener);
    }

    /**
     * Fires a language event, but fireLanguageChanged puts the store's current language into it,
     * not the language passed in here.
     */
    public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
        fireLanguageChanged(newLanguage);
    }

    public void languageEdited(MTLanguage language) {
        fireLanguageChanged(language);
    }

    public void languageAdded(MTLanguage language) {
        // nothing to do here
    }

    public void languageRemoved(MTLanguage language) {
        // nothing to do here
    }

    /**
     * Sets the list of model extensions to be added to the
     * <code>ModelingModel</code>.
     *
     * @param extensions the model extensions to be added to the
     * <code>ModelingModel</code>
     */
    public final void setModelExtensions(Collection<ModelExtension> extensions) {
        // Rebuilding immediately refreshes both type lists and notifies the type listeners.
        this.modelExtensions = extensions;
        rebuildAvailableTypes();
    }

    /**
     * Reloads the underlying model and fires a model updated
     * <code>ModelingModelEvent</code>.
     */
    @Override
    public void reload() {
        // Runs asynchronously: ReloadWorker marks the shell busy when it is created, loads the
        // current model in the background and swaps it in on the event thread.
        new ReloadWorker().execute();
    }

    @Override
    public MTCompleteModel getModelData() {
        return this.model;
    }

    @Override
    public LockState getLockState() {
        return this.lockState;
    }

    /**
     * Delegates to the store, so the language follows the store's current setting rather than
     * anything kept in this model.
     */
    @Override
    public MTLanguage getLanguage() {
        return this.store.getCurrentLanguage();
    }

    @Override
    public Collection<MTLanguage> getLanguages() {
        return this.store.getCurrentLanguages();
    }

    @Override
    public ModelType getModelType() {
        return this.model.getType();
    }

    /**
     * Returns the live list that rebuildAvailableTypes clears and refills.
     */
    @Override
    public List<SymbolType> getSymbolTypes() {
        return this.symbolTypes;
    }

    @Override
    public List<EdgeType> getEdgeTypes() {
        return this.edgeTypes;
    }

    @Override
    public void addModelingModelListener(ModelingModelListener mml) {
        this.listeners.add(ModelingModelListener.class, mml);
    }

    @Override
    public void removeModelingModelListener(ModelingModelListener mml) {
        this.listeners.remove(ModelingModelListener.class, mml);
    }

    /**
     * Hit-tests the visible edges in collection order and returns the first one whose path
     * contains the point. With includeLabel, an edge also matches on its label bounds when it is
     * in the given collection or has a non-empty title. Each test holds this object's monitor,
     * which updateVisibleLayers also locks.
     */
    @Override
    public MTCompleteEdge getEdge(Point p, boolean includeLabel,
            Collection<? extends MTEdgeHeader> edges) {
        for (MTCompleteEdge edge : getVisibleEdges()) {
            if (edge.isVisible()) {
                synchronized(this) {
                    if (edge.getPath().contains(p)) {
                        return edge;
                    } else if (includeLabel
                        && (edges.contains(edge) || !edge.getTitle().isEmpty())
                        && edge.getLabelBounds()
                            .contains(p)) {
                        return edge;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the segment of the first visible edge whose path contains the point, as computed by
     * the path's getSegment, or null when no edge is hit; addControlPoint later expects such a
     * pair of consecutive control points.
     */
    @Override
    public Point[] getSegment(Point p) {
        for (MTCompleteEdge edge : getVisibleEdges()) {
            if (edge.isVisible()) {
                synchronized(this) {
                    if (edge.getPath().contains(p)) {
                        return edge.getPath().getSegment(p);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rectangle selection of edges. An edge is included when any of its control points lies inside
     * bounds, or, with includeLabel and a non-empty title, when the center of its label does.
     * Example: with bounds (0,0,100,100), an edge whose control points are all outside but whose
     * label is centered at (40, 60) is taken only when includeLabel is true.
     */
    @Override
    public Collection<MTCompleteEdge> getEdges(Rectangle bounds,
            boolean includeLabel) {
        Collection<MTCompleteEdge> edges = new ArrayList<>();
        for (MTCompleteEdge edge : getVisibleEdges()) {
            if (edge.isVisible()) {
                synchronized(this) {
                    List<Point> controlPoints = edge.getPath()
                        .getControlPoints();
                    boolean found = false;
                    Point center;
                    for (Point p : controlPoints) {
                        if (bounds.contains(p)) {
                            edges.add(edge);
                            found = true;
                            break;
                        }
                    }
                    if (!found && includeLabel && !edge.getTitle().isEmpty()) {
                        center = new Point((int) edge.getLabelBounds()
                                .getCenterX(),
                                (int) edge.getLabelBounds().getCenterY());
                        if (bounds.contains(center)) {
                            edges.add(edge);
                        }
                    }
                }
            }
        }

        return edges;
    }

    /**
     * Finds the topmost vertex at a point. Candidates are the visible vertices whose bounds
     * contain p. With includeLabel and a visible label, a vertex also qualifies when its label
     * bounds contain p and it is in the given collection, has a titled symbol, or is a TEXT vertex
     * whose first non-empty attribute has data.
     */
    @Override
    public MTCompleteVertex getVertex(Point p, boolean includeLabel,
            Collection<? extends MTVertexHeader> vertices) {

        List<MTCompleteVertex> zorderHelp = new ArrayList<>();

        for (MTCompleteVertex vertex : getVisibleVertices()) {
            synchronized(this) {
                if (vertex.getBounds().contains(p)) {
                    zorderHelp.add(vertex);
                } else if (includeLabel && isLabelVisible(vertex)
                    && (vertices.contains(vertex)
                        || !vertex.getSymbol().getTitle().isEmpty() || vertex
                        .getType()
                        .getID()
                        .equals("TEXT")
                        && !vertex.getSymbol().getAttributes(attr -> !attr.isEmpty()).isEmpty()
                        && !vertex.getSymbol().getAttributes(attr -> !attr.isEmpty()).get(0).getData().isEmpty())) {
                    if (vertex.getLabelBounds().contains(p)) {
                        zorderHelp.add(vertex);
                    }
                }
            }
        }

        // Caches the transparency result per vertex ID for this call, since the sort comparator
        // may ask about the same vertex many times.
        Map<Long, Boolean> isTransparentMap = new HashMap<>();
        // retrieves whether the mouse lands on the span of this vertex and it is not on any part of the shape that is filled with an non-transparent color
        Predicate<MTCompleteVertex> isTransparent = vertex -> {
            if (vertex.getType().getID().equals("TEXT")
                    || vertex.getType().getID().equals("WEB_COMPONENT")) {
                // never transparent - text and web component should catch all cursor events
                return false;
            }
            if (isTransparentMap.containsKey(vertex.getID())) {
                return isTransparentMap.get(vertex.getID());
            }
            // A vertex is opaque at p if any of its shapes containing p has a fill that is not a
            // fully transparent Color. Any non-Color paint, such as a gradient, counts as opaque,
            // and shapes with a null fill are skipped.
            Rectangle vertexBounds = vertex.getBounds();
            Drawable drawable = vertex.getDrawable();
            int size = drawable.getShapeCount(vertexBounds);
            boolean result = true;
            for (int i = 0; i < size; i++) {
                if (drawable.getShape(i, vertexBounds).contains(p)) {
                    Paint paint = drawable.getPaint(Drawable.PaintMode.FILL, i, vertexBounds);
                    if (paint == null) {
                        continue;
                    }
                  if (paint instanceof Color) {
                      if (((Color) paint).getAlpha() != 0) {
                          result = false;
                          break;
                      }
                  } else {
                      result = false;
                      break;
                  }
                }
            }
            isTransparentMap.put(vertex.getID(), result);
            return result;
        };

        if (!zorderHelp.isEmpty()) {
            // Sorts the candidates so the one to return comes first: opaque before transparent,
            // unfrozen before frozen, then the higher layer-type z-order, and within one layer
            // type the higher vertex z-order. Example: a transparent container with z-order 5 and
            // an opaque symbol with z-order 1 at the same point yield the symbol.
            zorderHelp.sort((o1, o2) -> {
                boolean o1Transparent = isTransparent.test(o1);
                boolean o2Transparent = isTransparent.test(o2);
                if (o1Transparent && !o2Transparent) {
                    return 1;
                }
                if (!o1Transparent && o2Transparent) {
                    return -1;
                }
                if (o1.isFrozen() != o2.isFrozen()) {
                    return o1.isFrozen() ? 1 : -1;
                }
                int z1 = o1.getZOrder();
                int z2 = o2.getZOrder();
                int zl1 = o1.getLayer().getLayerType().getZOrder();
                int zl2 = o2.getLayer().getLayerType().getZOrder();
                if (zl1 == zl2) {
                    return Integer.compare(z2, z1);
                } else {
                    return Integer.compare(zl2, zl1);
                }

            });
            return zorderHelp.get(0);
        }
        return null;
    }

    /**
     * Selects the visible vertices whose center lies in bounds, or, with includeLabel, whose label
     * center does; unlike getVertex, this does not consult label visibility.
     */
    @Override
    public Collection<MTCompleteVertex> getVertices(Rectangle bounds,
            boolean includeLabel) {
        Collection<MTCompleteVertex> vertices = new ArrayList<>();
        for (MTCompleteVertex vertex : getVisibleVertices()) {
            Point center = new Point((int) vertex.getBounds().getCenterX(),
                    (int) vertex.getBounds().getCenterY());
            if (bounds.contains(center)) {
                vertices.add(vertex);
            } else if (includeLabel) {
                center = new Point((int) vertex.getLabelBounds().getCenterX(),
                        (int) vertex.getLabelBounds().getCenterY());
                if (bounds.contains(center)) {
                    vertices.add(vertex);
                }
            }
        }
        return vertices;
    }

    /**
     * An edge counts as visible when it is marked visible and both of its end vertices sit on
     * layers in visibleLayers. The highest-priority look-and-feel can then narrow the result to
     * the edges of its filter, provided that it supports this model type.
     */
    @Override
    public Collection<MTCompleteEdge> getVisibleEdges() {
        Collection<MTCompleteEdge> edges = new ArrayList<>();
        for (MTCompleteEdge edge : this.model.getEdges()) {
            if (edge.isVisible()) {
                if (getVisibleLayers().contains(edge.getFrom().getLayer())
                    && getVisibleLayers().contains(edge.getTo().getLayer())) {
                    edges.add(edge);
                }
            }
        }
        
        // findPrio with the identity function selects the look-and-feel itself; supportsModel and
        // getFilter then decide whether a filter applies.
        ModelingLookAndFeel.findPrio(lafs, this.model.getType(), laf -> laf)
                .filter(laf -> laf.supportsModel(this.model.getType()))
                .flatMap(laf -> laf.getFilter(this.model))
                .ifPresent(filter -> edges.retainAll(filter.getEdges(this.model)));
        
        return edges;
    }

    /**
     * Collects the vertices of every visible layer and applies the same look-and-feel filter as
     * getVisibleEdges.
     */
    @Override
    public Collection<MTCompleteVertex> getVisibleVertices() {
        Collection<MTCompleteVertex> vertices = new ArrayList<>();
        for (MTCompleteLayer layer : getVisibleLayers()) {
            vertices.addAll(layer.getVertices());
        }
        
        ModelingLookAndFeel.findPrio(lafs, this.model.getType(), laf -> laf)
                .filter(laf -> laf.supportsModel(this.model.getType()))
                .flatMap(laf -> laf.getFilter(this.model))
                .ifPresent(filter -> vertices.retainAll(filter.getVertices(this.model)));
        return vertices;
    }

    /**
     * Copy of all vertices regardless of layer visibility, so the caller may change the returned
     * list freely.
     */
    @Override
    public Collection<MTCompleteVertex> getVertices() {
        return new ArrayList<>(this.model.getVertices());
    }

    /**
     * A list of layers that should be visible in the diagram's current settings
     *
     * @return the list of visible layers; users of this method must not rely on
     * modifications to this layer list
     */
    @Override
    public Collection<MTCompleteLayer> getVisibleLayers() {
        // Returns a copy of visibleLayers, which the layer methods clear or replace.
        return new ArrayList<>(this.visibleLayers);
    }

    /**
     * Returns a copy of the visible layer types.
     *
     * @return the visible layer types
     */
    @Override
    public Collection<MTLayerType> getVisibleLayerTypes() {
        List<MTLayerType> visible = new ArrayList<>();
        for (Map.Entry<MTLayerType, LayerTypeVisibility> entry : this.layerTypes.entrySet()) {
            if (entry.getValue().visible) {
                visible.add(entry.getKey());
            }
        }
        return new ArrayList<>(visible);
    }

    /**
     * Complement of getVisibleLayerTypes over the known layer types.
     */
    @Override
    public Collection<MTLayerType> getHiddenLayerTypes() {
        return this.layerTypes.entrySet().stream()
                .filter(entry -> !entry.getValue().visible).map(entry -> entry.getKey()).collect(Collectors.toList());
    }

    @Override
    public void setVisibleLayerTypes(Collection<MTLayerType> layers) {
        // Types not in the collection become hidden; visibleLayers is recomputed and event 6 is
        // fired.
        setVisibleLayers(layers, true);
    }

    /**
     * Stores the opacity in the type's visibility entry, if the type is known, so later layer
     * rebuilds reuse it. It then applies the opacity to the first visible layer of that type,
     * which alone triggers event 10, and to the layer of every vertex of that type. A type with no
     * visible layer gets no event.
     */
    @Override
    public void setLayerTypeOpacity(MTLayerType layerType, float opacity) {
        LayerTypeVisibility layerVisibility = this.layerTypes.get(layerType);
        if (layerVisibility != null) {
            layerVisibility.opacity = opacity;
        }
        for (MTCompleteLayer l : this.visibleLayers) {
            if (l.getLayerType().equals(layerType)) {
                l.setOpacity(opacity, false);
                fireModelChanged(10);
                break;
            }
        }
        for (MTCompleteVertex vertex : this.model.getVertices()) {
            if (vertex.getLayer().getLayerType().equals(layerType)) {
                vertex.getLayer().setOpacity(opacity, false);
            }
        }
    }

    /**
     * Sets new z-orders from parallel lists; for example, types [A, B] with zOrders [3, 1] put B
     * before A in getLayerTypes. Each entry is removed from layerTypes before its z-order changes
     * and reinserted afterwards with its old visibility, so no key's z-order changes while it sits
     * in the map.
     */
    @Override
    public void setLayerZOrder(List<MTLayerType> types, List<Integer> zOrders) {
        if (types.size() != zOrders.size()) {
            throw new IllegalArgumentException("The arguments must be of same size.");
        }
        LayerTypeVisibility[] vis = new LayerTypeVisibility[types.size()];
        for (int i = 0; i < types.size(); i++) {
            MTLayerType layerType = types.get(i);
            if (!this.layerTypes.containsKey(layerType)) {
                throw new IllegalArgumentException("The type " + types.get(i).getTitle()
                        + " is not part of this model.");
            }
            LayerTypeVisibility remove = this.layerTypes.remove(layerType);
            layerType.setZOrder(zOrders.get(i));
            vis[i] = remove;
        }
        for (int i = 0; i < types.size(); i++) {
            MTLayerType layerType = types.get(i);
            LayerTypeVisibility visibility = vis[i];
            this.layerTypes.put(layerType, visibility);
        }
        fireModelChanged(7);
    }

    /**
     * Registers the type as visible and fully opaque, adds it to the model and fires event 4;
     * visibleLayers is not changed here.
     */
    @Override
    public void addLayerType(MTLayerType newLayerType) {
        this.layerTypes.put(newLayerType, new LayerTypeVisibility());
        this.model.addLayerType(newLayerType);
        fireModelChanged(4);
    }

    /**
     * Removes the layer type from the diagram and, as a side effect, moves the
     * vertices of its layers to the background layer.
     *
     * @param layerType
     */
    @Override
    public void removeLayerType(MTLayerType layerType) {
        // Removes the type from layerTypes first. removeLayer runs only if the model still lists
        // the type, and event 5 fires only if this view knew the type.
        LayerTypeVisibility removed = this.layerTypes.remove(layerType);
        for (MTLayerType shouldRemove : this.model.getLayerTypes()) {
            if (shouldRemove.equals(layerType)) {
                removeLayer(layerType);
                break;
            }
        }
        if (removed != null) {
            fireModelChanged(5);
        }
    }

    /**
     * Sorted by ascending z-order through LayerTypeComparator; the unmodifiable wrapper sits over
     * a fresh copy, so callers cannot change layerTypes through it.
     */
    @Override
    public List<MTLayerType> getLayerTypes() {
        List<MTLayerType> sortedLayerTypes = new ArrayList<>(this.layerTypes.keySet());
        Collections.sort(sortedLayerTypes, new LayerTypeComparator());
        return Collections.unmodifiableList(sortedLayerTypes);
    }

    /**
     * The look-and-feel answer comes first, otherwise the vertex's own show-label flag; getVertex
     * uses this for label hits.
     */
    @Override
    public boolean isLabelVisible(MTCompleteVertex vertex) {
        return ModelingLookAndFeel.findPrio(lafs, getModelType(), laf -> laf.isLabelVisible(vertex)).orElse(vertex.isShowLabel());
    }

    /**
     * Defaults to hideable when no look-and-feel answers.
     */
    @Override
    public boolean isLabelHideable(MTCompleteVertex vertex) {
        return ModelingLookAndFeel.findPrio(lafs, getModelType(), laf -> laf.isLabelHideable(vertex)).orElse(true);
    }

    @Override
    public MTEditState getEditState() {
        return this.model.getEditState();
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException
     */
    @Override
    public void startMove(Selection selection, boolean snapLabels,
            boolean shouldSnap) {
        // Begins an interactive move by creating moveEdit. It returns without creating an edit if
        // the selection cannot move or if the current user may not write the model.
        if (selection.getModel() != getModelData()) {
            throw new IllegalArgumentException(
                    "The selection does not belong to this model.");
        }
        if (!canMove(selection, new Point(0, 0))) {
            return;
        }
        if (!selection.getModel().canUserWrite(this.store.getCurrentUser())) {
            return;
        }
        // For vertex moves the selection is widened. Every holder vertex drags along each unfrozen
        // vertex that lies fully inside its bounds, and the selected vertices are added as well.
        // Example: a holder at (0,0,200,200) moves a vertex at (20,20,40,40) with it, even when
        // that vertex was not selected.
        if (!selection.isLabelSelection()) {
            // a helper copy
            Set<MTCompleteVertex> extraVertices = new HashSet<>();

            // check selection for children we have to take with us
            for (MTCompleteVertex holder : selection.getVertices()) {
                if (holder.isHolder()) {
                    // every unfrozen vertex within the holder's bounds moves
                    // together with the holder
                    for (MTCompleteVertex v : this.model.getVertices()) {
                        if (!v.isFrozen() && holder.getBounds().contains(v.getBounds()) && v != holder) {
                            extraVertices.add(v);
                        }
                    }
                }
            }

            for (MTCompleteVertex v : selection.getVertices()) {
                extraVertices.add(v);
            }
            // The rebuilt selection keeps the original selection model when there is one, together
            // with the original lead, edges, edge control point and segment.
            DefaultSelectionModel selectionModel = null;
            if (selection instanceof DefaultSelection) {
                selectionModel = ((DefaultSelection) selection)
                    .getSelectionModel();
            }

            selection = new DefaultSelection(selectionModel, this.model, false,
                    selection.getLeadSelection(), extraVertices,
                    selection.getEdges(), selection.getEdgeControlPoint(),
                    selection.getEdgeSegment());
        }
        Snap snap;
        // With snapping off, SnapManager.emptySnap() is passed instead of the model's snap from
        // the shell's snap manager.
        if (shouldSnap) {
            snap = this.shell.getSnapManager().getSnap(this.model);
        } else {
            snap = SnapManager.emptySnap();
        }
        this.moveEdit = new MoveEdit(this, selection, this.grid, snap, snapLabels, this.threadAwareErrorHandler);
    }

    /**
     * Applies an offset to the active move. While snapping, the move starts only once the offset
     * is longer than 10: an offset of (6, 8) has length 10 and is dropped, while (9, 8), about
     * 12.04, starts the move. Without snapping, the first call starts it.
     */
    @Override
    public void move(Point offset, boolean align, boolean snap) {
        if (this.moveEdit != null) {
            if (!this.moveEdit.isMoveStarted()) {
                double distance = Math.hypot(Math.abs(offset.x),
                        Math.abs(offset.y));
                // while snapping, ignore small offsets until the move has started
                if (snap && !(distance > 10.0)) {
                    return;
                }
                this.moveEdit.setMoveStarted(true);
            }
            this.moveEdit.move(offset, align);

            // The layout event is fired with valueIsAdjusting true, which marks the change as
            // still in progress.
            fireModelLayoutChanged(true);
        }
    }

    /**
     * Restores the values recorded by the edit and drops it without saving; nothing is fired when
     * no move is active.
     */
    @Override
    public void cancelMove() {
        if (this.moveEdit != null) {
            this.moveEdit.resetOldValues();

            this.moveEdit = null;
            fireModelLayoutChanged(false);
        }
    }

    @Override
    public UndoableEdit finishMove() {
        // moveEdit is cleared before finishing, so a failing finishMove or save does not leave the
        // old edit in place. Returns null when no move was active.
        MoveEdit edit = this.moveEdit;
        this.moveEdit = null;
        if (edit != null) {
            edit.finishMove();
            edit.save();
            fireModelLayoutChanged(false);
        }
        return edit;
    }

    /**
     * Returns the move edit currently in progress, if any.
     */
    public UndoableEdit getEdit() {
        return this.moveEdit;
    }

    /**
     * Unlike startMove, no canMove or canResize check is made here; resize checks canResize on
     * every call, using the direction stored here.
     */
    @Override
    public void startResize(Selection selection,
            ModelingModel.Direction direction, boolean snapLabels,
            boolean constrainProportions) {
        if (selection.getModel() != getModelData()) {
            throw new IllegalArgumentException(
                    "The selection does not belong to this model.");
        }
        if (!selection.getModel().canUserWrite(this.store.getCurrentUser())) {
            return;
        }
        this.resizeDirection = direction;
        this.resizeEdit = new ResizeEdit(this, selection, this.grid, snapLabels, constrainProportions, this.threadAwareErrorHandler);
    }

    /**
     * Simple release of a lock we have acquired. Does the task in a new
     * thread.
     */
    @Override
    public void releaseLock() {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                DefaultModelingModel.this.model.releaseLock();
                return null;
            }
        }.execute();
    }

    /**
     * Throws ValidationException when the active resize is not allowed for this offset; with no
     * active resize, it does nothing.
     */
    @Override
    public void resize(Point offset, boolean keepProportions) {
        if (this.resizeEdit != null && !canResize(this.resizeEdit.getSelection(), this.resizeDirection,
                offset)) {
            throw new ValidationException();
        }
        if (this.resizeEdit != null) {
            this.resizeEdit.resize(offset, this.resizeDirection, this.grid, keepProportions);
            fireModelLayoutChanged(true);
        }
    }

    /**
     * Restores the recorded values and drops the edit without saving; nothing is fired when no
     * resize is active.
     */
    @Override
    public void cancelResize() {
        if (this.resizeEdit != null) {
            this.resizeEdit.resetOldValues();

            this.resizeEdit = null;
            fireModelLayoutChanged(false);
        }
    }

    /**
     * Saves the resize as one edit and clears the field; unlike finishMove, there is no separate
     * finishing step before save.
     */
    @Override
    public UndoableEdit finishResize() {
        if (this.resizeEdit != null) {
            ModelingEdit edit = this.resizeEdit;
            this.resizeEdit = null;
            edit.save();
            fireModelLayoutChanged(false);
            return edit;
        }
        return null;
    }

    /**
     * Square bound of MAX_MODEL_SIZE on each side, i.e. 20000 x 20000.
     */
    @Override
    public Dimension getMaximumModelSize() {
        return new Dimension(MAX_MODEL_SIZE, MAX_MODEL_SIZE);
    }

    @Override
    public UndoableEdit moveToLayer(Collection<MTCompleteVertex> vertices,
            MTLayerType layer) {
        // The layer collection taken here goes to updateVisibleLayers, which treats layers not in
        // it as new and shows them.
        Collection<MTCompleteLayer> oldLayers = Collections.unmodifiableCollection(this.model.getLayers());
        MoveToLayerEdit edit = new MoveToLayerEdit(this, vertices,
                layer, this.threadAwareErrorHandler);
        edit.doMove();
        edit.save();
        updateVisibleLayers(oldLayers);
        return edit;
    }

    @Override
    public UndoableEdit addSymbol(MTSymbol symbol, boolean newSymbol,
            Rectangle bounds, Font font, Color fontColor) {
        // Validates with canAddSymbol, then creates and saves the vertex edit. updateVisibleLayers
        // runs before the change event, so any new layer is already visible when listeners redraw.
        if (!canAddSymbol(symbol).isOk()) {
            throw new ValidationException();
        }
        Collection<MTCompleteLayer> oldLayers = Collections.unmodifiableCollection(this.model.getLayers());
        ModelingEdit edit = new AddSymbolEdit(this, symbol, newSymbol, bounds, font, fontColor, lafs, this.threadAwareErrorHandler);
        edit.save();
        updateVisibleLayers(oldLayers);
        fireModelChanged();
        return edit;
    }

    /**
     * @throws ValidationException
     */
    @Override
    public UndoableEdit[] addOutput(
            MTCompleteVertex source,
            MTSymbol symbol,
            boolean newSymbol,
            Font font,
            Color fontColor,
            Rectangle bounds,
            boolean preferLabelOnTop,
            EdgeRouter router,
            EdgeType edgeType,
            boolean reverseEdge,
            double fromAngle,
            double toAngle) {

        // Adds a symbol and connects it to an existing source vertex in one step. Returns the
        // symbol edit, the edge edit and, when labels were moved, a compound label edit. The
        // source must not be frozen and the symbol must pass canAddSymbol.
        if (!canPlaceEdge(source) || !canAddSymbol(symbol).isOk()) {

            throw new ValidationException();
        }
        Collection<MTCompleteLayer> oldLayers = Collections.unmodifiableCollection(this.model.getLayers());
        AddSymbolEdit symbolEdit = new AddSymbolEdit(this, symbol, newSymbol, bounds, font, fontColor, lafs, this.threadAwareErrorHandler);
        symbolEdit.save();
        updateVisibleLayers(oldLayers);
        MTCompleteVertex v = symbolEdit.getVertex();
        CompoundEdit labelEdit = null;
        // With preferLabelOnTop, each language whose label sits at or below the new vertex's
        // bottom edge is mirrored across the vertex center. Example: a vertex at y=100 with height
        // 40 (center 120) and a label at y=150 with height 20 (center 160) give dist 40, so the
        // label moves to y=70 and is centered at 80.
        if (preferLabelOnTop) {
            for (final MTLanguage lang : getLanguages()) {
                final Rectangle oldLabelBounds = v.getLabelBounds(lang);
                if (oldLabelBounds.y >= (bounds.y + bounds.height)) {
                    int dist = (oldLabelBounds.y + oldLabelBounds.height / 2) - (bounds.y + bounds.height / 2);
                    final Rectangle newLabelBounds = new Rectangle(oldLabelBounds.x, oldLabelBounds.y - 2 * dist, oldLabelBounds.width, oldLabelBounds.height);
                    VertexAttributeEdit<?> languageEdit = new VertexAttributeEdit<Void>(this, Arrays.asList(v), this.threadAwareErrorHandler) {

                        @Override
                        protected void doSetAttribute(
                                MTCompleteVertex vertex) {
                            vertex.setLabelBounds(lang, newLabelBounds);
                        }

                        @Override
                        protected void undoSetAttribute(
                                MTCompleteVertex vertex) {
                            vertex.setLabelBounds(lang, oldLabelBounds);
                        }
                    };
                    languageEdit.setAttribute();
                    languageEdit.save();
                    // The compound edit is created on first use and ended after the loop, so all
                    // label moves undo as one unit; it stays null when no label needed moving.
                    if (labelEdit == null) {
                        labelEdit = new CompoundEdit();
                    }
                    labelEdit.addEdit(languageEdit);
                }
            }
            if (labelEdit != null) {
                labelEdit.end();
            }
        }

        // Passes the new vertex as the target and the source as the source, with both angles;
        // addEdge swaps the ends and the angles itself when reverseEdge is set.
        UndoableEdit edgeEdit = addEdge(reverseEdge, symbolEdit.getVertex(),
                source, toAngle, fromAngle, router, edgeType);
        fireModelChanged();
        if (labelEdit == null) {
            return new UndoableEdit[]{symbolEdit, edgeEdit};
        }
        return new UndoableEdit[]{symbolEdit, edgeEdit, labelEdit};
    }

    @Override
    public UndoableEdit addEdge(
            boolean reverseEdge,
            MTCompleteVertex target,
            MTCompleteVertex source, double toAngle,
            double fromAngle,
            EdgeRouter router,
            EdgeType edgeType) throws ValidationException {
        // Without reverseEdge the edge runs from source to target using fromAngle and toAngle;
        // with it, the ends and the angles are both swapped. Example: reversing with fromAngle 0
        // and toAngle PI makes the edge leave target at angle PI and enter source at 0. The
        // router's default control points and an empty title go to createEdge.
        MTCompleteVertex from = reverseEdge ? target : source;
        Shape fromShape = from.getDrawable().getOutline(from.getBounds());
        double actualFromAngle = reverseEdge ? toAngle : fromAngle;
        MTCompleteVertex to = reverseEdge ? source : target;
        Shape toShape = to.getDrawable().getOutline(to.getBounds());
        double actualToAngle = reverseEdge ? fromAngle : toAngle;
        List<Point> points = router.getDefaultControlPoints(fromShape, toShape,
                actualFromAngle, actualToAngle);
        return createEdge(edgeType, router, from, to, points, "", getDefaultFont(), getDefaultFontColor());
    }

    /**
     * Sets the same title for every current language and saves synchronously with save(), whereas
     * addPattern queues its saves; the symbol is not placed in the model.
     */
    @Override
    public MTCompleteSymbol createSymbol(SymbolVariant variant, String title) throws MTRemoteChangeException {
        MTCompleteSymbol symbol = this.store.getCurrentWorkspace().createSymbol(variant, UUID.randomUUID().toString());
        for (MTLanguage lang : this.store.getCurrentLanguages()) {
            symbol.setTitle(lang, title);
        }
        symbol.save();
        return symbol;
    }

    /**
     * Returns null when the store has no header for the ID.
     */
    @Override
    public MTCompleteSymbol loadSymbol(long symbolID) {
        MTSymbolHeader s = this.store.getSymbolStore().findSymbol(symbolID);
        return s == null ? null : s.load();
    }

    /**
     * Every vertex must belong to this model. When locking, the current height-to-width ratio is
     * stored; for example, 120x60 gives 0.5. Undo restores the old flag and, if that flag is
     * locked, recomputes the ratio from the current bounds.
     */
    @Override
    public UndoableEdit setLockProportions(Collection<MTCompleteVertex> vertices,
            final boolean lock) {
        for (MTCompleteVertex v : vertices) {
            if (!v.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The vertex " + v.getUUID()
                        + " is not part of this model.");
            }
        }
        VertexAttributeEdit<?> edit = new VertexAttributeEdit<Boolean>(this, vertices,
                this.threadAwareErrorHandler) {

                    @Override
                    protected void doSetAttribute(MTCompleteVertex vertex) {
                        setOldAttribute(vertex, vertex.isLockedProportions());
                        vertex.setLockedProportions(lock);
                        if (vertex.isLockedProportions()) {
                            vertex.setSizeRatio((float) vertex.getBounds().height
                                / (float) vertex.getBounds().width);
                        }
                    }

                    @Override
                    protected void undoSetAttribute(MTCompleteVertex vertex) {
                        vertex.setLockedProportions(getOldAttribute(vertex));
                        if (vertex.isLockedProportions()) {
                            vertex.setSizeRatio((float) vertex.getBounds().height
                                / (float) vertex.getBounds().width);
                        }
                    }
                };
        edit.setAttribute();
        edit.save();
        return edit;
    }

    /**
     * Before centering, each vertex's label bounds for every language are kept under a key made of
     * the vertex UUID, a slash and the language ID. They are recorded only the first time, so a
     * redo keeps the original bounds. Undo sets the opposite flag and, when that leaves the labels
     * uncentered, puts the recorded bounds back.
     */
    @Override
    public UndoableEdit setCenterLabels(Collection<MTCompleteVertex> vertices,
            final boolean center) throws IllegalArgumentException,
            NullPointerException {
        for (MTCompleteVertex v : vertices) {
            if (!v.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The vertex " + v.getUUID()
                        + " is not part of this model.");
            }
        }

        VertexAttributeEdit<Rectangle> edit = new VertexAttributeEdit<Rectangle>(this, vertices,
                this.threadAwareErrorHandler) {

            // Holds the pre-centering label bounds for one vertex and language.
            class OldBounds {

                private MTLanguage lang;
                private Rectangle bounds;

                public OldBounds(MTLanguage lang, Rectangle bounds) {
                    this.lang = lang;
                    this.bounds = bounds;
                }

                /**
                 * @return the bounds
                 */
                public Rectangle getBounds() {
                    return this.bounds;
                }
            };

            private final Map<String, OldBounds> oldBounds = new HashMap<>();

            @Override
            protected void doSetAttribute(MTCompleteVertex vertex) {
                if (center) {
                    for (final MTLanguage lang : getLanguages()) {
                        OldBounds oldBound = this.oldBounds.get(vertex.getUUID() + "/" + lang.getID());
                        if (oldBound == null) {
                            this.oldBounds.put(vertex.getUUID() + "/" + lang.getID(), new OldBounds(lang, vertex.getLabelBounds(lang)));
                        }
                    }
                }

                vertex.setCenterLabel(center);
            }

            @Override
            protected void undoSetAttribute(MTCompleteVertex vertex) {
                vertex.setCenterLabel(!center);
                if (!vertex.isCenterLabel()) {
                    for (final MTLanguage lang : getLanguages()) {
                        OldBounds oldBound = this.oldBounds.get(vertex.getUUID() + "/" + lang.getID());
                        if (oldBound != null) {
                            vertex.setLabelBounds(lang, oldBound.getBounds());
                        }
                    }
                }
            }
        };
        edit.setAttribute();
        edit.save();
        return edit;
    }

    /**
     * Vertex flag pattern: check ownership, record each vertex's old value in doSetAttribute,
     * restore it in undoSetAttribute, then apply and save. No change event is fired here.
     */
    @Override
    public UndoableEdit setShowLabels(Collection<MTCompleteVertex> vertices,
            final boolean showLabels) {
        for (MTCompleteVertex v : vertices) {
            if (!v.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The vertex " + v.getUUID()
                        + " is not part of this model.");
            }
        }

        VertexAttributeEdit<Boolean> edit = new VertexAttributeEdit<Boolean>(this, vertices,
                this.threadAwareErrorHandler) {

                    @Override
                    protected void doSetAttribute(MTCompleteVertex vertex) {
                        setOldAttribute(vertex, vertex.isShowLabel());
                        vertex.setShowLabel(showLabels);
                    }

                    @Override
                    protected void undoSetAttribute(MTCompleteVertex vertex) {
                        vertex.setShowLabel(getOldAttribute(vertex));
                    }
                };
        edit.setAttribute();
        edit.save();
        return edit;
    }

    /**
     * Holder vertices drag the unfrozen vertices inside their bounds along in startMove. No change
     * event is fired here.
     */
    @Override
    public UndoableEdit setHolder(Collection<MTCompleteVertex> vertices, final boolean holder)
            throws IllegalArgumentException, NullPointerException {
        for (MTCompleteVertex v : vertices) {
            if (!v.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The vertex " + v.getUUID()
                        + " is not part of this model.");
            }
        }

        VertexAttributeEdit<Boolean> edit = new VertexAttributeEdit<Boolean>(this, vertices,
                this.threadAwareErrorHandler) {

                    @Override
                    protected void doSetAttribute(MTCompleteVertex vertex) {
                        setOldAttribute(vertex, vertex.isHolder());
                        vertex.setHolder(holder);
                    }

                    @Override
                    protected void undoSetAttribute(MTCompleteVertex vertex) {
                        vertex.setHolder(getOldAttribute(vertex));
                    }
                };
        edit.setAttribute();
        edit.save();
        return edit;
    }

    /**
     * Snaps the selection to the grid through a MoveEdit with an empty snap. When the grid is off,
     * it returns a VoidModelingEdit without checking the selection's model.
     */
    @Override
    public UndoableEdit setAlignToGrid(Selection selection)
            throws IllegalArgumentException, NullPointerException {
        if (this.grid.isOn()) {
            if (selection.getModel() != getModelData()) {
                throw new IllegalArgumentException(
                        "The selection does not belong to this model.");
            }
            MoveEdit edit = new MoveEdit(this, selection, this.grid, SnapManager.emptySnap(), false, this.threadAwareErrorHandler);
            edit.alignToGrid();
            edit.save();
            fireModelLayoutChanged(false);
            return edit;
        } else {
            return new VoidModelingEdit(this);
        }
    }

    /**
     * Vertices and edges that belong to another model, or to none, are logged as warnings but
     * still passed on. Applicable rule sets may then change the lists through modifyRemovedContent
     * before canRemove validates the result; a failure throws ValidationException before anything
     * is removed.
     */
    @Override
    public UndoableEdit remove(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges) throws IllegalArgumentException,
            ValidationException {
        // Copies into mutable lists because they are handed to modifyRemovedContent.
        List<MTCompleteVertex> verticesToRemove = new ArrayList<>();
        for (MTCompleteVertex v : vertices) {
            if (v.getModel() == null || !v.getModel().equals(getModelData())) {
                if (v.getModel() == null) {
                    Logger.getLogger(this.getClass().getName())
                        .log(Level.WARNING,
                            "The vertex {0} has no reference to a model.",
                            v.getUUID());
                } else {
                    Logger.getLogger(this.getClass().getName())
                        .log(Level.WARNING,
                            "The vertex {0} is not part of this model.",
                            v.getUUID());
                }
            }
            verticesToRemove.add(v);
        }
        List<MTCompleteEdge> edgesToRemove = new ArrayList<>();
        for (MTCompleteEdge e : edges) {
            if (e.getModel() == null || !e.getModel().equals(getModelData())) {
                if (e.getModel() == null) {
                    Logger.getLogger(this.getClass().getName())
                        .log(Level.WARNING,
                            "The edge {0} has no reference to a model.",
                            e.getUUID());
                } else {
                    Logger.getLogger(this.getClass().getName())
                        .log(Level.WARNING,
                            "The edge {0} is not part of this model.",
                            e.getUUID());
                }
            }
            edgesToRemove.add(e);
        }

        for (ModelingRules rules : this.modelingRules) {
            if (rules.applyTo(this.model.getType())) {
                rules.modifyRemovedContent(verticesToRemove, edgesToRemove);
            }
        }
        if (!canRemove(verticesToRemove, edgesToRemove).isOk()) {
            throw new ValidationException();
        }
        ModelingEdit edit = new RemoveSubmodelEdit(this, verticesToRemove, edgesToRemove, this.threadAwareErrorHandler);
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Validates, copies the submodel to location, saves, and then updates layer visibility; no
     * change event is fired here apart from any fired by updateVisibleLayers.
     */
    @Override
    public UndoableEdit copySubmodel(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point location) {
        if (!canCopySubmodel(vertices, edges, location).isOk()) {
            throw new ValidationException();
        }
        Collection<MTCompleteLayer> oldLayers = Collections.unmodifiableCollection(this.model.getLayers());
        CopySubmodelEdit edit = new CopySubmodelEdit(this, vertices, edges, location, lafs, this.threadAwareErrorHandler);
        edit.doCopy();
        edit.save();
        updateVisibleLayers(oldLayers);
        return edit;
    }

    /**
     * Same as copySubmodel but through DeepCopySubmodelEdit; here updateVisibleLayers runs before
     * save.
     */
    @Override
    public UndoableEdit copySubmodelUsingSymbols(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point location) {
        if (!canCopySubmodelUsingSymbol(vertices, edges, location).isOk()) {
            throw new ValidationException();
        }
        Collection<MTCompleteLayer> oldLayers = Collections.unmodifiableCollection(this.model.getLayers());
        DeepCopySubmodelEdit edit = new DeepCopySubmodelEdit(this, vertices, edges, location, lafs, this.threadAwareErrorHandler);
        edit.doCopy();
        updateVisibleLayers(oldLayers);
        edit.save();
        return edit;
    }

    /**
     * addEdge and createDefaultEdge both end here, so canCreateEdge checks every edge this class
     * creates; a rejection throws ValidationException.
     */
    @Override
    public UndoableEdit createEdge(EdgeType type, EdgeRouter router,
            MTCompleteVertex from, MTCompleteVertex to, List<Point> points,
            String title, Font font, Color fontColor) throws ValidationException {
        if (!canCreateEdge(type, from, to, points).isOk()) {
            throw new ValidationException();
        }
        ModelingEdit edit = new AddEdgeEdit(this, type, router, from, to, points, title, font, fontColor, this.threadAwareErrorHandler);
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * canSetDefaultSize accepts every selection, so the check that can fail here is model
     * ownership.
     */
    @Override
    public UndoableEdit setDefaultLabelSize(Selection selection) throws ValidationException {
        if (!canSetDefaultSize(selection)) {
            throw new ValidationException();
        }
        if (selection.getModel() != getModelData()) {
            throw new IllegalArgumentException("The selection does not belong to this model.");
        }
        ResizeEdit edit = new ResizeEdit(this, selection, this.grid, false, false, this.threadAwareErrorHandler);
        edit.setDefaulLabelSize();
        edit.save();
        fireModelLayoutChanged(false);
        return edit;
    }

    /**
     * Resets the selection to default sizes through ResizeEdit after the same ownership check as
     * setDefaultLabelSize.
     */
    @Override
    public UndoableEdit setDefaultSize(Selection selection) {
        if (!canSetDefaultSize(selection)) {
            throw new ValidationException();
        }
        if (selection.getModel() != getModelData()) {
            throw new IllegalArgumentException(
                    "The selection does not belong to this model.");
        }
        ResizeEdit edit = new ResizeEdit(this, selection, this.grid, false, false, this.threadAwareErrorHandler);
        edit.setDefaultSize();
        edit.save();
        fireModelLayoutChanged(false);
        return edit;
    }

    /**
     * Marks each edge's title as translated or not for one language; the edges are not checked for
     * model ownership.
     */
    @Override
    public UndoableEdit setEdgesTranslated(Collection<MTCompleteEdge> edges,
            final MTLanguage lang, final boolean isTranslated) {
        EdgeAttributeEdit<Boolean> edit = new EdgeAttributeEdit<Boolean>(this, edges, this.threadAwareErrorHandler) {

            @Override
            protected void doSetAttribute(MTCompleteEdge edge) {
                setOldAttribute(edge, edge.isTranslated(lang));
                edge.setTranslated(lang, isTranslated);
            }

            @Override
            protected void undoSetAttribute(MTCompleteEdge edge) {
                edge.setTranslated(lang, getOldAttribute(edge));
            }
        };
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * The flag lives on symbols, so vertices sharing a symbol collapse into one set entry, and the
     * change shows on every vertex of that symbol.
     */
    @Override
    public UndoableEdit setVerticesTranslated(Collection<MTCompleteVertex> vertices,
            final MTLanguage lang, final boolean isTranslated) {
        Set<MTCompleteSymbol> symbols = new HashSet<>();
        for (MTCompleteVertex v : vertices) {
            symbols.add(v.getSymbol());
        }
        SymbolAttributeEdit<Boolean> edit = new SymbolAttributeEdit<Boolean>(this, symbols, this.threadAwareErrorHandler) {

            @Override
            protected void doSetAttribute(MTCompleteSymbol symbol) {
                setOldAttribute(symbol, symbol.isTranslated(lang));
                symbol.setTranslated(lang, isTranslated);
            }

            @Override
            protected void undoSetAttribute(MTCompleteSymbol symbol) {
                symbol.setTranslated(lang, getOldAttribute(symbol));
            }
        };
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Frozen vertices are left behind by holder moves, sorted below unfrozen ones in getVertex,
     * and refused as the source by canPlaceEdge.
     */
    @Override
    public UndoableEdit setFreeze(Selection selection, boolean value) {
        if (selection.getModel() != getModelData()) {
            throw new IllegalArgumentException(
                    "The selection does not belong to this model.");
        }

        FreezeEdit edit = new FreezeEdit(this, selection, this.threadAwareErrorHandler);
        edit.setFrozen(value);
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Sets or replaces the image URL of each vertex, restoring each vertex's previous URL on undo.
     */
    @Override
    public UndoableEdit setImage(Collection<MTCompleteVertex> vertices, final URL imageURL)
            throws IllegalArgumentException, NullPointerException {
        for (MTCompleteVertex v : vertices) {
            if (!v.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The vertex " + v.getUUID()
                        + " is not part of this model.");
            }
        }

        VertexAttributeEdit<URL> edit = new VertexAttributeEdit<URL>(this, vertices,
                this.threadAwareErrorHandler) {

                    @Override
                    protected void doSetAttribute(MTCompleteVertex vertex) {
                        setOldAttribute(vertex, vertex.getImageURL());
                        vertex.setImageURL(imageURL);
                    }

                    @Override
                    protected void undoSetAttribute(MTCompleteVertex vertex) {
                        vertex.setImageURL(getOldAttribute(vertex));
                    }
                };
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Uses a Swing StateEdit instead of a modeling edit. StateEdit calls storeState when it is
     * constructed and again in end(); because storeState here also applies the new border, the
     * first call records the old stroke and color per UUID and the second records the new ones.
     * Undo restores the old pair through restoreState, redo the new pair, and StateEdit drops
     * entries that are equal in both states.
     */
    @Override
    public UndoableEdit setVertexBorder(Collection<MTCompleteVertex> vertices,
            final BasicStroke stroke, final Color color)
            throws IllegalArgumentException, NullPointerException {
        for (MTCompleteVertex v : vertices) {
            if (!v.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The vertex "
                        + v.getUUID()
                        + " is not part of this model.");
            }
        }

        // The vertices are copied, so later changes to the caller's collection do not alter what
        // undo and redo touch.
        final List<MTCompleteVertex> copiedVertices = new ArrayList<>(vertices);
        StateEdit edit = new StateEdit(new StateEditable() {
            @Override
            public void storeState(Hashtable<Object, Object> state) {
                for (MTCompleteVertex v : copiedVertices) {
                    state.put(v.getUUID(),
                            new AbstractMap.SimpleEntry<>(v.getBorderStroke(), v.getBorderColor()));
                    v.setBorderStroke(stroke);
                    v.setBorderColor(color);
                    v.queueSave(DefaultModelingModel.this.threadAwareErrorHandler);
                }
                fireModelChanged();
            }

            @Override
            public void restoreState(Hashtable<?, ?> state) {
                for (MTCompleteVertex v : copiedVertices) {
                    AbstractMap.SimpleEntry<BasicStroke, Color> oldBorderVals =
                            (AbstractMap.SimpleEntry<BasicStroke, Color>) state.get(v.getUUID());
                    if (oldBorderVals != null) {
                        BasicStroke stroke = oldBorderVals.getKey();
                        Color color = oldBorderVals.getValue();
                        v.setBorderStroke(stroke);
                        v.setBorderColor(color);
                        v.queueSave(DefaultModelingModel.this.threadAwareErrorHandler);
                    }
                }
                fireModelChanged();
            }

        });
        edit.end();
        return edit;
    }

    /**
     * Same StateEdit scheme as setVertexBorder, keyed by edge UUID and storing the stroke and the
     * stroke color.
     */
    @Override
    public UndoableEdit setEdgeStroke(Collection<MTCompleteEdge> edges, final BasicStroke stroke, final Color color)
            throws IllegalArgumentException, NullPointerException {
        for (MTCompleteEdge e : edges) {
            if (!e.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The edge "
                        + e.getUUID()
                        + " is not part of this model.");
            }
        }

        final List<MTCompleteEdge> copiedEdges = new ArrayList<>(edges);
        StateEdit edit = new StateEdit(new StateEditable() {
            @Override
            public void storeState(Hashtable<Object, Object> state) {
                for (MTCompleteEdge e : copiedEdges) {
                    state.put(e.getUUID(),
                            new AbstractMap.SimpleEntry<>(e.getStroke(), e.getStrokeColor()));
                    e.setStroke(stroke);
                    e.setStrokeColor(color);
                    e.queueSave(DefaultModelingModel.this.threadAwareErrorHandler);
                }
                fireModelChanged();
            }

            @Override
            public void restoreState(Hashtable<?, ?> state) {
                for (MTCompleteEdge e : copiedEdges) {
                    AbstractMap.SimpleEntry<BasicStroke, Color> oldStrokeVals =
                            (AbstractMap.SimpleEntry<BasicStroke, Color>) state.get(e.getUUID());
                    if (oldStrokeVals != null) {
                        BasicStroke stroke = oldStrokeVals.getKey();
                        Color color = oldStrokeVals.getValue();
                        e.setStroke(stroke);
                        e.setStrokeColor(color);
                        e.queueSave(DefaultModelingModel.this.threadAwareErrorHandler);
                    }
                }
                fireModelChanged();
            }

        });
        edit.end();
        return edit;
    }

    /**
     * Throws IllegalStateException, not IllegalArgumentException, for a selection from another
     * model, and ValidationException when canAlignVertices refuses. The lead selection is the
     * reference vertex for AlignEdit.
     */
    @Override
    public UndoableEdit alignVertices(Selection selection, ModelingModel.AlignType type) {
        if (selection.getModel() != this.model) {
            throw new IllegalStateException(
                    "The selection does not belong to this model.");
        }
        if (!canAlignVertices(selection, type)) {
            throw new ValidationException();
        }
        AlignEdit edit = new AlignEdit(this, selection.getLeadSelection(), selection.getVertices(), type, this.grid, this.threadAwareErrorHandler);
        edit.doAlign();
        edit.save();
        fireModelLayoutChanged(false);
        return edit;
    }

    /**
     * Ownership is checked on a de-duplicated set, but the edit receives the original collection.
     */
    @Override
    public UndoableEdit adjustEdges(Collection<MTCompleteEdge> edges,
            final boolean avoidance) throws IllegalArgumentException,
            NullPointerException {

        Set<MTCompleteEdge> edgeSet = new HashSet<>(edges);
        for (MTCompleteEdge edge : edgeSet) {
            if (!edge.getModel().equals(this.model)) {
                throw new IllegalArgumentException(edge + " is not part of"
                        + " this model");
            }
        }

        EdgeControlPointEdit edit = new EdgeControlPointEdit(this, edges, this.threadAwareErrorHandler);
        edit.alignEdges(avoidance);
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Only vertices whose color would actually change are edited: a manually colored vertex with a
     * different color, or an automatically colored one that gets a non-null color. For example, an
     * automatic vertex with a null c is left out, as is a manual one already showing c.
     */
    @Override
    public UndoableEdit setVertexLabelColor(Collection<MTCompleteVertex> vertices,
            final Color c) throws IllegalArgumentException, NullPointerException {
        Set<MTCompleteVertex> changedVertices = new HashSet<>();
        for (MTCompleteVertex vertex : vertices) {
            if (!vertex.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The selection does not belong to this model.");
            }

            if (vertex.isManualLabelColor() && !vertex.getLabelColor().equals(c)) {
                changedVertices.add(vertex);
            } else {
                if (!vertex.isManualLabelColor() && c != null) {
                    changedVertices.add(vertex);
                }
            }
        }

        VertexAttributeEdit<Color> edit = new VertexAttributeEdit<Color>(this, changedVertices, this.threadAwareErrorHandler) {

            @Override
            protected void doSetAttribute(MTCompleteVertex vertex) {
                setOldAttribute(vertex, vertex.getLabelColor());
                vertex.setLabelColor(c);
            }

            @Override
            protected void undoSetAttribute(MTCompleteVertex vertex) {
                vertex.setLabelColor(getOldAttribute(vertex));
            }
        };
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    @Override
    public UndoableEdit setModelAsHome(Collection<MTCompleteVertex> vertices,
            final boolean home) throws NullPointerException {
        for (MTCompleteVertex vertex : vertices) {
            if (!vertex.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The selection does not belong to this model.");
            }
        }

        // Drops the vertices already in the requested state, so the old value recorded for each
        // remaining vertex is the opposite of home.
        vertices = vertices.stream()
                .filter(v -> v.isOwningSymbol() != home)
                .collect(Collectors.toList());

        VertexAttributeEdit<Boolean> edit = new VertexAttributeEdit<Boolean>(this, vertices, this.threadAwareErrorHandler) {

            @Override
            protected void doSetAttribute(MTCompleteVertex vertex) {
                setOldAttribute(vertex, !home);
                vertex.setOwningSymbol(home);
            }

            @Override
            protected void undoSetAttribute(MTCompleteVertex vertex) {
                vertex.setOwningSymbol(getOldAttribute(vertex));
            }
        };
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Changes the variant of the symbols behind the given vertices after checking the change in
     * every model those symbols take part in, not only this one. It batch-locks the symbols, loads
     * each participating model to find the affected vertices, and runs acceptTypeChange from each
     * applicable rule set. The first failure is returned together with the breaking model and
     * symbol; lock or access problems return null.
     */
    @Override
    public ModelingModel.SymbolTypeChangeResult setSymbolType(Collection<MTCompleteVertex> vertices,
            SymbolVariant newVariant)
            throws IllegalArgumentException, NullPointerException {
        Set<MTCompleteSymbol> symbols = new HashSet<>();
        Set<MTModelHeader> models = new HashSet<>();
        Map<MTModelHeader, List<MTCompleteVertex>> affectedVertices = new HashMap<>();

        for (MTCompleteVertex vertex : vertices) {
            if (!vertex.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The selection does not belong to this model.");
            }
            MTCompleteSymbol symbol = vertex.getSymbol();

            symbols.add(symbol);
        }

        // The start time is taken before locking, so the elapsed-time check later covers lock
        // acquisition, model loading and the rule checks.
        final long lockStart = System.currentTimeMillis();

        try {
            this.store.getSymbolStore().batchLock(symbols);
        } catch (MTAccessException ex) {
            Logger.getLogger(DefaultModelingModel.class.getName()).log(
                    Level.SEVERE, null, ex);
            return null;
        } catch (MTRemoteChangeException ex) {
            callDefaultErrorHandler(ex);
            return null;
        }

        for (MTCompleteSymbol symbol : symbols) {

            // findParticipatesInModels gives the models that use each symbol; the set removes
            // models found through several symbols.
            models.addAll(symbol.findParticipatesInModels().keySet());
        }

        for (MTModelHeader m : models) {
            // Each model is loaded in full to inspect its vertices; this is part of the time
            // measured from lockStart.
            MTCompleteModel loaded = m.load();
            for (final MTCompleteVertex v : loaded.getVertices()) {
                if (symbols.contains(v.getSymbol())) {
                    List<MTCompleteVertex> affectedVerticesInCurrentModel
                            = affectedVertices.get(m);
                    if (affectedVerticesInCurrentModel == null) {
                        affectedVerticesInCurrentModel = new ArrayList<>();
                        affectedVertices.put(m, affectedVerticesInCurrentModel);
                    }
                    affectedVerticesInCurrentModel.add(v);
                }

            }
        }

        // check the affected vertices of all models against the modeling rules
        boolean accepted = true;
        // One-element arrays let the anonymous result below read values assigned in the loop,
        // because captured locals must be effectively final.
        final MTModelHeader[] breakingModel = new MTModelHeader[1];
        final MTCompleteVertex[] breakingVertex = new MTCompleteVertex[1];
        final ModelingRules.Result[] results = new ModelingRules.Result[1];

        for (MTModelHeader modelToTest : models) {

            for (MTCompleteVertex v : affectedVertices.get(modelToTest)) {
                boolean ok = true;
                for (ModelingRules rules : getModelingRules()) {
                    if (rules.applyTo(modelToTest.getType())) {
                        ModelingRules.Result r = rules.acceptTypeChange(
                                newVariant, v);
                        if (!r.isOk()) {
                            breakingModel[0] = modelToTest;
                            breakingVertex[0] = v;
                            results[0] = r;
                            accepted = false;
                            break; // inner loop
                        }
                    }
                }
                if (!accepted) {
                    break; // outer loop
                }
            }

        }

        if (!accepted) {
            return new ModelingModel.SymbolTypeChangeResult() {

                @Override
                public ModelingRules.Result result() {
                    return results[0];
                }

                @Override
                public UndoableEdit getUndoableEdit() {
                    return null;
                }

                @Override
                public MTCompleteSymbol getRuleBreakingSymbol() {
                    return breakingVertex[0].getSymbol();
                }

                @Override
                public MTModelHeader getRuleBreakingModel() {
                    return breakingModel[0];
                }

                @Override
                public boolean isTimeout() {

                    return false;
                }
            };
        }

        // 150000 ms is 150 seconds; past that, the result reports a timeout and carries no edit.
        if (System.currentTimeMillis() - lockStart >= 150000L) {
            // too close to the lock timeout
            return new ModelingModel.SymbolTypeChangeResult() {

                @Override
                public ModelingRules.Result result() {
                    return new ModelingRules.Result() {

                        @Override
                        public boolean isOk() {
                            return false;
                        }

                        @Override
                        public String getFailMessage() {
                            return "Timeout";
                        }
                    };
                }

                @Override
                public UndoableEdit getUndoableEdit() {
                    return null;
                }

                @Override
                public MTCompleteSymbol getRuleBreakingSymbol() {
                    return null;
                }

                @Override
                public MTModelHeader getRuleBreakingModel() {
                    return null;
                }

                @Override
                public boolean isTimeout() {

                    return true;
                }
            };
        }

        // The batch is locked again right before the switch, with the same failure handling as the
        // first lock.
        try {
            this.store.getSymbolStore().batchLock(symbols);
        } catch (MTAccessException ex) {
            Logger.getLogger(DefaultModelingModel.class.getName()).log(
                    Level.SEVERE, null, ex);
            return null;
        } catch (MTRemoteChangeException ex) {
            callDefaultErrorHandler(ex);
            return null;
        }

        // The edit switches and saves immediately; the returned result carries it for undo and
        // reports OK.
        final SwitchSymbolTypeEdit edit = new SwitchSymbolTypeEdit(this, symbols,
                newVariant, this.store.getSymbolStore(), this.threadAwareErrorHandler);
        edit.doSwitch();
        edit.save();
        return new ModelingModel.SymbolTypeChangeResult() {
            @Override
            public ModelingRules.Result result() {
                return OK;
            }

            @Override
            public UndoableEdit getUndoableEdit() {
                return edit;
            }

            @Override
            public MTCompleteSymbol getRuleBreakingSymbol() {
                return null;
            }

            @Override
            public MTModelHeader getRuleBreakingModel() {
                return null;
            }

            @Override
            public boolean isTimeout() {
                return false;
            }
        };

    }

    /**
     * Runs the same acceptTypeChange checks as setSymbolType, but only for the given vertices and
     * only with rule sets applying to this model's type, without locking or loading other models.
     */
    @Override
    public ModelingRules.Result isTypeChangeOkLocally(Collection<MTCompleteVertex> vertices,
            SymbolVariant newVariant) {
        for (MTCompleteVertex vertex : vertices) {
            for (ModelingRules rules : getModelingRules()) {
                if (rules.applyTo(getModelType())) {
                    ModelingRules.Result r = rules.acceptTypeChange(newVariant,
                            vertex);
                    if (!r.isOk()) {
                        return r;
                    }
                }
            }
        }
        return OK;
    }

    /**
     * Vertices already using font f are left out of the edit.
     */
    @Override
    public UndoableEdit setVertexLabelFont(Collection<MTCompleteVertex> vertices,
            final Font f)
            throws IllegalArgumentException, NullPointerException {
        Set<MTCompleteVertex> changedVertices = new HashSet<>();
        for (MTCompleteVertex vertex : vertices) {
            if (!vertex.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The selection does not belong to this model.");
            }

            if (!vertex.getLabelFont().equals(f)) {
                changedVertices.add(vertex);
            }
        }

        VertexAttributeEdit<Font> edit = new VertexAttributeEdit<Font>(this, changedVertices, this.threadAwareErrorHandler) {

            @Override
            protected void doSetAttribute(MTCompleteVertex vertex) {
                setOldAttribute(vertex, vertex.getLabelFont());
                vertex.setLabelFont(f);
            }

            @Override
            protected void undoSetAttribute(MTCompleteVertex vertex) {
                vertex.setLabelFont(getOldAttribute(vertex));
            }
        };
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Copies copyFrom's label placement to the other vertices, relative to each vertex's center.
     * Example: copyFrom centered at (100, 100) with its label at (80, 130) gives the offset (-20,
     * 30), so a target centered at (300, 50) gets its label at (280, 80) with the same size. If
     * copyFrom's label is centered, the targets are only switched to centered labels; copyFrom
     * itself is skipped.
     */
    @Override
    public UndoableEdit setLabelBounds(Collection<MTCompleteVertex> vertices,
            final MTCompleteVertex copyFrom) throws IllegalArgumentException, NullPointerException {
        for (MTCompleteVertex vertex : vertices) {
            if (!vertex.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The selection does not belong to this model.");
            }
        }

        VertexAttributeEdit<Rectangle> edit = new VertexAttributeEdit<Rectangle>(this, vertices, this.threadAwareErrorHandler) {

            private final Map<MTCompleteVertex, Boolean> oldCenterLabels = new HashMap<>();

            @Override
            protected void doSetAttribute(MTCompleteVertex vertex) {
                if (vertex.equals(copyFrom)) {
                    return;
                }

                Rectangle newLabelBounds;
                Rectangle oldLabelbounds = vertex.getLabelBounds();
                setOldAttribute(vertex, oldLabelbounds);
                // The old center flag is kept separately so undo restores centering as well as the
                // bounds.
                oldCenterLabels.put(vertex, vertex.isCenterLabel());

                int centerX = (int) copyFrom.getBounds().getCenterX();
                int centerY = (int) copyFrom.getBounds().getCenterY();
                int labelOffsetX = copyFrom.getLabelBounds().x - centerX;
                int labelOffsetY = copyFrom.getLabelBounds().y - centerY;
                int labelWidth = copyFrom.getLabelBounds().width;
                int labelHeight = copyFrom.getLabelBounds().height;

                centerX = (int) vertex.getBounds().getCenterX();
                centerY = (int) vertex.getBounds().getCenterY();

                if (copyFrom.isCenterLabel()) {
                    vertex.setCenterLabel(true);
                } else {
                    newLabelBounds = new Rectangle();
                    newLabelBounds.x = centerX + labelOffsetX;
                    newLabelBounds.y = centerY + labelOffsetY;
                    newLabelBounds.width = labelWidth;
                    newLabelBounds.height = labelHeight;
                    vertex.setLabelBounds(new Rectangle(newLabelBounds));
                }
            }

            @Override
            protected void undoSetAttribute(MTCompleteVertex vertex) {
                if (vertex.equals(copyFrom)) {
                    return;
                }
                vertex.setLabelBounds(getOldAttribute(vertex));
                vertex.setCenterLabel(oldCenterLabels.get(vertex));
            }
        };
        edit.setAttribute();
        edit.save();
        fireModelLayoutChanged(false);
        return edit;
    }

    /**
     * Sets each vertex's color transformer and restores the previous one per vertex on undo.
     */
    @Override
    public UndoableEdit setColorTransformer(Collection<MTCompleteVertex> vertices,
            final MTColorTransformer transformer) throws IllegalArgumentException, NullPointerException {

        for (MTCompleteVertex vertex : vertices) {
            if (!vertex.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The selection does not belong to this model.");
            }
        }

        VertexAttributeEdit<MTColorTransformer> edit = new VertexAttributeEdit<MTColorTransformer>(this, vertices, this.threadAwareErrorHandler) {

            @Override
            protected void doSetAttribute(MTCompleteVertex vertex) {
                setOldAttribute(vertex, vertex.getColorTransformer());
                vertex.setColorTransformer(transformer);
            }

            @Override
            protected void undoSetAttribute(MTCompleteVertex vertex) {
                vertex.setColorTransformer(getOldAttribute(vertex));
            }
        };
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Reorders a vertex within its layer's z-order. The layer's vertices are sorted by ascending
     * z-order, the target index is chosen, and the slice between the current and the target index
     * goes to ZMoveEdit, reversed when moving inward so the moved vertex comes first. Example: for
     * [a, b, c, d], moving c INNERMOST passes [c, b, a] and moving it OUTERMOST passes [c, d].
     */
    @Override
    public UndoableEdit moveOnDepth(MTCompleteVertex vertex,
            ModelingModel.DepthPosition position)
            throws IllegalArgumentException, NullPointerException {

        if (!vertex.getModel().equals(getModelData())) {
            throw new IllegalArgumentException("The selection does not belong to this model.");
        }

        List<MTCompleteVertex> vertices = new ArrayList<>(
                vertex.getLayer().getVertices()
        );

        Collections.sort(vertices, new Comparator<MTCompleteVertex>() {
            @Override
            public int compare(MTCompleteVertex o1, MTCompleteVertex o2) {
                int z1 = o1.getZOrder();
                int z2 = o2.getZOrder();
                return z1 < z2 ? -1 : z1 == z2 ? 0 : 1;
            }
        }
        );

        int currentIndex = vertices.indexOf(vertex);
        int wantedIndex = 0;
        switch (position) {

            case INNERMOST: {
                wantedIndex = 0;
            }
            break;
            case NEXT_INWARD: {
                wantedIndex = currentIndex - 1;
            }
            break;
            case NEXT_OUTWARD: {
                wantedIndex = currentIndex + 1;
            }
            break;
            case OUTERMOST: {
                wantedIndex = vertices.size() - 1;
            }
            break;
        }

        // A target out of range, such as NEXT_INWARD on the innermost vertex, or a target equal to
        // the current index, yields an edit that changes nothing and is neither applied nor saved.
        if (!vertices.isEmpty() && currentIndex != -1 && wantedIndex != currentIndex && wantedIndex >= 0 && wantedIndex < vertices.size()) {
            List<MTCompleteVertex> changedVertices;
            if (currentIndex > wantedIndex) {
                changedVertices = new ArrayList<>(vertices.subList(wantedIndex, currentIndex + 1));
                Collections.reverse(changedVertices);
            } else {
                changedVertices = new ArrayList<>(vertices.subList(currentIndex, wantedIndex + 1));
            }
            ZMoveEdit edit = new ZMoveEdit(this, changedVertices, this.threadAwareErrorHandler);
            edit.move();
            edit.save();
            fireModelChanged();
            return edit;
        } else {
            // nothing to move, return an edit that does nothing
            return new VertexAttributeEdit<Void>(this, vertices, this.threadAwareErrorHandler) {

                @Override
                protected void doSetAttribute(MTCompleteVertex v) {
                }

                @Override
                protected void undoSetAttribute(MTCompleteVertex v) {
                }
            };
        }
    }

    /**
     * Returns a VoidModelingEdit when the raw title for this language is unchanged. Otherwise it
     * recomputes label bounds with TextPainter for every vertex in this model that shows the same
     * symbol, since the title belongs to the symbol, then saves and fires events 11 and 15.
     */
    @Override
    public UndoableEdit setVertexTitle(final MTCompleteVertex vertex,
            final MTLanguage language, String title) throws IllegalArgumentException,
            NullPointerException {
        if (!vertex.getModel().equals(getModelData())) {
            throw new IllegalArgumentException("The selection does not belong to this model.");
        }
        if (vertex.getSymbol().getRawTitle(language).equals(title)) {
            return new VoidModelingEdit(this);
        }
        Map<MTCompleteVertex, Rectangle> labelBounds
            = getVertices().stream()
            .filter(v -> v.getSymbolID() == vertex.getSymbolID())
            .collect(Collectors.toMap(v -> v,
                v -> TextPainter.calculateNewLabelBounds(title, v.getLabelFont(),
                v.getLabelBounds(language), v.getBounds())));

        SymbolTitleEdit edit = new SymbolTitleEdit(this, this.threadAwareErrorHandler, vertex, title,
            labelBounds, language);
        edit.save();
        fireModelChanged(11, false);
        fireModelChanged(15, false);
        return edit;
    }

    /**
     * Uses the store's current language.
     */
    @Override
    public UndoableEdit setVertexTitle(final MTCompleteVertex vertex, String title) {
        return setVertexTitle(vertex, this.store.getCurrentLanguage(), title);
    }

    /**
     * Points the vertex at another symbol and fires event 14; undo points it back at the old
     * symbol.
     */
    @Override
    public UndoableEdit replaceSymbol(final MTCompleteVertex vertex,
            final MTSymbol newSymbol) {
        if (!vertex.getModel().equals(getModelData())) {
            throw new IllegalArgumentException("The selection does not belong to this model.");
        }

        VertexAttributeEdit<MTSymbol> edit = new VertexAttributeEdit<MTSymbol>(this, Arrays.asList(vertex), this.threadAwareErrorHandler) {

            @Override
            protected void doSetAttribute(MTCompleteVertex v) {
                setOldAttribute(v, v.getSymbol());
                v.setSymbol(newSymbol);
            }

            @Override
            protected void undoSetAttribute(MTCompleteVertex v) {
                v.setSymbol(getOldAttribute(v));
            }
        };

        edit.setAttribute();
        edit.save();

        fireModelChanged(14, false);
        return edit;
    }

    /**
     * Edge label color setter following the record-old-value pattern, then save and a model change
     * event.
     */
    @Override
    public UndoableEdit setEdgeLabelColor(Collection<MTCompleteEdge> edges, final Color c)
            throws IllegalArgumentException, NullPointerException {
        for (MTCompleteEdge edge : edges) {
            if (!edge.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The selection does not belong to this model.");
            }
        }

        EdgeAttributeEdit<Color> edit = new EdgeAttributeEdit<Color>(this, edges, this.threadAwareErrorHandler) {

            @Override
            protected void doSetAttribute(MTCompleteEdge edge) {
                setOldAttribute(edge, edge.getLabelColor());
                edge.setLabelColor(c);
            }

            @Override
            protected void undoSetAttribute(MTCompleteEdge edge) {
                edge.setLabelColor(getOldAttribute(edge));
            }
        };
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Resets one edge's control points through EdgeControlPointEdit.
     */
    @Override
    public UndoableEdit clearControlPoints(MTCompleteEdge edge) {
        if (!edge.getModel().equals(getModelData())) {
            throw new IllegalArgumentException("The edge does not belong to this model.");
        }

        EdgeControlPointEdit edit = new EdgeControlPointEdit(this, edge, this.threadAwareErrorHandler);
        edit.clearControlPoints();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Swaps the edge's router and restores the previous router on undo.
     */
    @Override
    public UndoableEdit setEdgeRouter(MTCompleteEdge edge, final EdgeRouter router) {
        if (!edge.getModel().equals(getModelData())) {
            throw new IllegalArgumentException("The edge does not belong to this model.");
        }
        EdgeAttributeEdit<EdgeRouter> edit = new EdgeAttributeEdit<EdgeRouter>(this, Arrays.asList(edge), this.threadAwareErrorHandler) {

            @Override
            protected void doSetAttribute(MTCompleteEdge e) {
                setOldAttribute(e, e.getEdgeRouter());
                e.setEdgeRouter(router);
            }

            @Override
            protected void undoSetAttribute(MTCompleteEdge e) {
                e.setEdgeRouter(getOldAttribute(e));
            }
        };
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * The segment must be two control points that are adjacent in the edge path, in either order,
     * such as the pair returned by getSegment. Example: with control points [p0, p1, p2], (p2, p1)
     * passes while (p0, p2) throws IllegalArgumentException.
     */
    @Override
    public UndoableEdit addControlPoint(MTCompleteEdge edge, Point[] segment, Point newPoint) {
        if (!edge.getModel().equals(getModelData())) {
            throw new IllegalArgumentException("The edge does not belong to this model.");
        }
        boolean segmentOk;
        if (segment.length != 2) {
            segmentOk = false;
        } else {
            int index1 = edge.getPath().getControlPoints().indexOf(segment[0]);
            int index2 = edge.getPath().getControlPoints().indexOf(segment[1]);
            segmentOk = index1 >= 0 && index2 >= 0 && Math.abs(index1 - index2) == 1;
        }
        if (!segmentOk) {
            throw new IllegalArgumentException("The segment passed must be two consecutive control points on the edge.");
        }
        EdgeControlPointEdit edit = new EdgeControlPointEdit(this, edge, this.threadAwareErrorHandler);
        edit.addControlPoint(segment, newPoint);
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Edge label font setter following the record-old-value pattern.
     */
    @Override
    public UndoableEdit setEdgeLabelFont(Collection<MTCompleteEdge> edges, final Font f)
            throws IllegalArgumentException, NullPointerException {
        for (MTCompleteEdge edge : edges) {
            if (!edge.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The selection does not belong to this model.");
            }
        }

        EdgeAttributeEdit<Font> edit = new EdgeAttributeEdit<Font>(this, edges, this.threadAwareErrorHandler) {

            @Override
            protected void doSetAttribute(MTCompleteEdge edge) {
                setOldAttribute(edge, edge.getLabelFont());
                edge.setLabelFont(f);
            }

            @Override
            protected void undoSetAttribute(MTCompleteEdge edge) {
                edge.setLabelFont(getOldAttribute(edge));
            }
        };
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * On undo, a null previous title is restored as an empty string.
     */
    @Override
    public UndoableEdit setEdgeTitle(final MTCompleteEdge edge,
            final MTLanguage language, final String title) throws IllegalArgumentException,
            NullPointerException {
        if (!edge.getModel().equals(getModelData())) {
            throw new IllegalArgumentException("The selection does not belong to this model.");
        }

        List<MTCompleteEdge> singleEdge = Arrays.asList(edge);
        EdgeAttributeEdit<String> edit = new EdgeAttributeEdit<String>(this, singleEdge, this.threadAwareErrorHandler) {

            @Override
            protected void doSetAttribute(MTCompleteEdge e) {
                setOldAttribute(e, e.getTitle(language));
                e.setTitle(language, title);
            }

            @Override
            protected void undoSetAttribute(MTCompleteEdge e) {
                String oldTitle = getOldAttribute(e);
                if (oldTitle == null) {
                    oldTitle = "";
                }
                e.setTitle(language, oldTitle);
            }
        };
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Uses the store's current language.
     */
    @Override
    public UndoableEdit setEdgeTitle(MTCompleteEdge edge, final String title) throws IllegalArgumentException,
            NullPointerException {
        return setEdgeTitle(edge, this.store.getCurrentLanguage(), title);
    }

    /**
     * Changes the type of each edge and restores each edge's previous type on undo; no
     * canCreateEdge check is made here.
     */
    @Override
    public UndoableEdit setEdgeType(Collection<MTCompleteEdge> edges, final EdgeType edgeType) {
        for (MTCompleteEdge edge : edges) {
            if (!edge.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The selection does not belong to this model.");
            }
        }

        EdgeAttributeEdit<EdgeType> edit = new EdgeAttributeEdit<EdgeType>(this, edges, this.threadAwareErrorHandler) {

            @Override
            protected void doSetAttribute(MTCompleteEdge edge) {
                setOldAttribute(edge, edge.getType());
                edge.setType(edgeType);
            }

            @Override
            protected void undoSetAttribute(MTCompleteEdge edge) {
                edge.setType(getOldAttribute(edge));
            }
        };
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * A frozen vertex cannot be the source in addOutput.
     */
    @Override
    public boolean canPlaceEdge(MTCompleteVertex vertex) {
        return !vertex.isFrozen();
    }

    /**
     * Hides or shows arrowheads per edge, restoring each edge's previous setting on undo.
     */
    @Override
    public UndoableEdit setHideArrow(Collection<MTCompleteEdge> edges, final boolean hide)
            throws IllegalArgumentException, NullPointerException {
        for (MTCompleteEdge edge : edges) {
            if (!edge.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The selection does not belong to this model.");
            }
        }

        EdgeAttributeEdit<Boolean> edit = new EdgeAttributeEdit<Boolean>(this, edges, this.threadAwareErrorHandler) {

            @Override
            protected void doSetAttribute(MTCompleteEdge edge) {
                setOldAttribute(edge, edge.isHideArrows());
                edge.setHideArrows(hide);
            }

            @Override
            protected void undoSetAttribute(MTCompleteEdge edge) {
                edge.setHideArrows(getOldAttribute(edge));
            }
        };
        edit.setAttribute();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Only the selection's edges are checked for ownership; ReverseDirectionEdit receives the
     * whole selection.
     */
    @Override
    public UndoableEdit reverseDirection(Selection selection) {
        for (MTCompleteEdge edge : selection.getEdges()) {
            if (!edge.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The selection does not belong to this model.");
            }
        }

        ReverseDirectionEdit edit = new ReverseDirectionEdit(this, selection, this.threadAwareErrorHandler);
        edit.reverse();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Recomputes the given edges through RefreshEdgeEdit after the ownership check.
     */
    @Override
    public UndoableEdit refreshEdges(Collection<MTCompleteEdge> edges) {
        for (MTCompleteEdge edge : edges) {
            if (!edge.getModel().equals(getModelData())) {
                throw new IllegalArgumentException("The selection does not belong to this model.");
            }
        }

        RefreshEdgeEdit edit = new RefreshEdgeEdit(this, edges, this.threadAwareErrorHandler);
        edit.refreshEdges();
        edit.save();
        fireModelChanged();
        return edit;
    }

    /**
     * Updates the layer a vertex is on due to a symbol type change, if such a
     * change is needed. In this case the vertex will be moved to the layer
     * which supports the new symbol type. If there is more than one layer
     * supporting the new layer, the behavior is undefined. If there is no layer
     * available that has a type that allows the new symbol type, nothing will
     * happen.
     *
     * @param vertices
     * @param symbolType
     */
    public void updateVertexLayer(Collection<MTCompleteVertex> vertices, SymbolType symbolType) {
        // Takes the first layer type found whose symbol types include one with the same ID and
        // moves the vertices there through moveToLayer, whose edit is not returned.
        this.getModelData().getLayerTypes().stream()
                .filter(type -> type.getSymbolTypes().stream()
                        .filter(symType -> symType.getID().equals(symbolType.getID()))
                        .findAny().isPresent())
                .findAny().ifPresent(layerType -> moveToLayer(vertices, layerType));
    }

    /**
     * Fires a layer change <code>ModelingModelEvent</code> with a selection of
     * the given vertices.
     *
     * @param vertices
     */
    protected void fireLayerChanged(Collection<MTCompleteVertex> vertices) {
        // The event carries a selection of the vertices, with the first one as lead and no edges.
        MTCompleteVertex lead;
        if (!vertices.isEmpty()) {
            lead = vertices.iterator().next();
        } else {
            lead = null;
        }
        DefaultSelection selection = new DefaultSelection(
                null,
                this.model, false,
                lead,
                vertices,
                new ArrayList<MTCompleteEdge>(),
                null, null);

        ModelingModelEvent evt = new ModelingModelEvent(this, selection,
                13);

        for (ModelingModelListener listener : this.listeners.getListeners(ModelingModelListener.class)) {
            listener.modelChanged(evt);
        }
        this.modelListeners.stream().forEach(listener -> listener
            .modelChanged(this.model, evt.isValueAdjusting(), this.threadAwareErrorHandler));
    }

    /**
     * Fires a layout change <code>ModelingModelEvent</code>
     *
     * @param valueIsAdjusting whether this event happenes during an
     * ongoing transaction
     */
    protected void fireModelLayoutChanged(boolean valueIsAdjusting) {
        // Both listener kinds are notified on the calling thread; the plain model listeners get
        // only the model and the adjusting flag, not the event type.
        ModelingModelEvent evt = new ModelingModelEvent(this,
                11, valueIsAdjusting);

        for (ModelingModelListener listener : this.listeners.getListeners(ModelingModelListener.class)) {
            listener.modelChanged(evt);
        }
        this.modelListeners.stream().forEach(listener -> listener
            .modelChanged(this.model, evt.isValueAdjusting(), this.threadAwareErrorHandler));
    }

    /**
     * Fires a model change <code>ModelingModelEvent</code> with
     * parameter valueIsAdjusting set to false.
     *
     */
    protected void fireModelChanged() {
        // Uses event type 2, the code most mutators in this class fire.
        fireModelChanged(2);
    }

    /**
     * Variant that is not adjusting, for any event type.
     */
    protected void fireModelChanged(int event) {
        fireModelChanged(event, false);
    }

    /**
     * Fires a model change <code>ModelingModelEvent</code>.
     *
     * @param valueIsAdjusting whether this event happenes during an
     * ongoing transaction
     */
    protected void fireModelChanged(boolean valueIsAdjusting) {
        fireModelChanged(2, valueIsAdjusting);
    }

    /**
     * Fires a <code>ModelingModelEvent</code> of the type specified.
     *
     * @param event the type of event
     * @param valueIsAdjusting whether this event happenes during an
     * ongoing transaction
     */
    protected void fireModelChanged(int event, boolean valueIsAdjusting) {
        ModelingModelEvent evt = new ModelingModelEvent(this, event,
                valueIsAdjusting);

        for (ModelingModelListener listener : this.listeners.getListeners(ModelingModelListener.class)) {
            listener.modelChanged(evt);
        }
        this.modelListeners.stream().forEach(listener -> listener
            .modelChanged(this.model, evt.isValueAdjusting(), this.threadAwareErrorHandler));
    }

    /**
     * Notifies all attached listeners that vertices and edges have been added.
     *
     * @param vertices A collection of the newly added
     * <code>MTCompleteVertex</code>
     * @param edges A collection of the newly added
     * <code>MTCompleteEdge</code>
     */
    protected void fireAdd(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges) {
        // Builds the selection the same way as fireLayerChanged, but includes the edges.
        MTCompleteVertex lead;
        if (!vertices.isEmpty()) {
            lead = vertices.iterator().next();
        } else {
            lead = null;
        }
        Selection added = new DefaultSelection(
                null,
                this.model, false,
                lead,
                vertices,
                edges,
                null, null);

        ModelingModelEvent evt = new ModelingModelEvent(this, added,
                8);

        for (ModelingModelListener listener : this.listeners.getListeners(ModelingModelListener.class)) {
            listener.modelChanged(evt);
        }
        this.modelListeners.stream().forEach(listener -> listener
            .modelChanged(this.model, evt.isValueAdjusting(), this.threadAwareErrorHandler));

    }

    /**
     * Notifies all attached listeners that the loading of the model has
     * been completed.
     */
    protected void fireModelLoaded() {
        // Only ModelingModelListener entries receive modelLoaded; the plain model listeners are
        // not told.
        ModelingModelEvent evt = new ModelingModelEvent(this,
                3, false);
        for (ModelingModelListener listener : this.listeners.getListeners(ModelingModelListener.class)) {
            listener.modelLoaded(evt);
        }
    }

    protected void fireLanguageChanged(final MTLanguage newLanguage) {
        // notify the listeners on the event dispatch thread
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The event carries getLanguage(), the store's current language, rather than the
                // newLanguage parameter.
                ModelingModelEvent evt = new ModelingModelEvent(
                        DefaultModelingModel.this, 0,
                        DefaultModelingModel.this.getLanguage());
                for (ModelingModelListener listener : DefaultModelingModel.this.listeners.getListeners(ModelingModelListener.class)) {
                    listener.languageChanged(evt);
                }
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    protected void fireSymbolTypesChanged(List<SymbolType> types) {
        // Passes the live symbolTypes list; this event is not forwarded to the plain model
        // listeners.
        ModelingModelEvent evt = new ModelingModelEvent(this, 1,
                types);
        for (ModelingModelListener listener : this.listeners.getListeners(ModelingModelListener.class)) {
            listener.symbolTypesChanged(evt);
        }
    }

    protected void fireEdgeTypesChanged(List<EdgeType> types) {
        // Passes the live edgeTypes list, again only to ModelingModelListener entries.
        ModelingModelEvent evt = new ModelingModelEvent(this, types,
                9);
        for (ModelingModelListener listener : this.listeners.getListeners(ModelingModelListener.class)) {
            listener.edgeTypesChanged(evt);
        }
    }

    /**
     * Unlike the thread-aware wrapper, this posts to the event queue even when called on the event
     * thread, so the handler runs after the caller returns.
     */
    private void callDefaultErrorHandler(final MTRemoteChangeException ex) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                DefaultModelingModel.this.defaultErrorHandler.remoteChangeException(ex);
            }
        };
        SwingUtilities.invokeLater(swingRunner);
    }

    /**
     * Recomputes both type lists from the model extensions. For each model type equal to this
     * model's type that has a family, it adds every family symbol type accepted by all applicable
     * rules' acceptSymbol and every edge type accepted by acceptRelation. A type offered by
     * several matching extensions is added once per extension. Finishes by firing both type
     * events.
     */
    private void rebuildAvailableTypes() {
        this.symbolTypes.clear();
        this.edgeTypes.clear();
        if (this.modelExtensions != null) {
            for (ModelExtension ext : this.modelExtensions) {
                for (ModelType modelType : ext.getModelTypes()) {
                    if (modelType.equals(this.model.getType()) && modelType.getFamily() != null) {
                        Collection<SymbolType> sTypes = modelType.getFamily().getSymbolTypes();
                        if (sTypes != null) {
                            for (SymbolType sType : sTypes) {
                                boolean ok = true;
                                for (ModelingRules rules : getModelingRules()) {
                                    if (rules.applyTo(getModelType())) {
                                        if (!rules.acceptSymbol(modelType, sType).isOk()) {
                                            ok = false;
                                        }
                                    }
                                }
                                if (ok) {
                                    this.symbolTypes.add(sType);
                                }
                            }
                        }
                        Collection<EdgeType> eTypes = modelType.getFamily().getEdgeTypes();
                        if (eTypes != null) {
                            for (EdgeType eType : eTypes) {
                                boolean ok = true;
                                for (ModelingRules rules : getModelingRules()) {
                                    if (rules.applyTo(modelType)) {
                                        if (!rules.acceptRelation(modelType, eType).isOk()) {
                                            ok = false;
                                        }
                                    }
                                }
                                if (ok) {
                                    this.edgeTypes.add(eType);
                                }
                            }
                        }
                    }
                }
            }
        }
        fireSymbolTypesChanged(this.symbolTypes);
        fireEdgeTypesChanged(this.edgeTypes);
    }

    /**
     * Marks each known layer type visible or hidden by its membership in layers and rebuilds
     * visibleLayers from the model's layers in model order. A layer type with ID -1 in layers also
     * makes the background layers visible. The new list is built without holding the lock and
     * assigned while holding it.
     */
    private void setVisibleLayers(Collection<MTLayerType> layers, boolean sendEvent) {
        synchronized (this) {
            // A null collection clears visibleLayers and returns early, without touching
            // layerTypes or firing an event.
            if (layers == null) {
                this.visibleLayers.clear();
                return;
            }
        }
        for (Map.Entry<MTLayerType, LayerTypeVisibility> entry : this.layerTypes.entrySet()) {
            entry.getValue().visible = layers.contains(entry.getKey());
        }
        List<MTCompleteLayer> visible = new ArrayList<>();

        for (MTCompleteLayer modelLayer : this.model.getLayers()) {
            MTLayerType layerType = modelLayer.getLayerType();
            for (MTLayerType checkForVisibility : layers) {
                if (checkForVisibility.getID() == -1L
                    && modelLayer.isBackgroundLayer()
                    && !visible.contains(modelLayer)) {
                    visible.add(modelLayer);
                    continue;
                }
                if (checkForVisibility.equals(layerType) && !visible.contains(modelLayer)) {
                    visible.add(modelLayer);
                    break;
                }
            }
        }
        synchronized (this) {
            this.visibleLayers = visible;
        }
        if (sendEvent) {
            fireModelChanged(6);
        }
    }

    /**
     * Updates the list of visible layers from the layer types that were
     * visible prior to an edit and fires a visibility change event when
     * anything changed.
     *
     * @param oldLayers the content of the layers content prior to the edit
     * which caused the update
     */
    private synchronized void updateVisibleLayers(Collection<MTCompleteLayer> oldLayers) {
        // Rebuilds visibleLayers and layerTypes after an edit that may have added or removed
        // layers. A layer that existed before and was hidden stays out. A new layer of a known
        // type takes that type's visibility and opacity, and a layer of an unknown type is shown
        // fully opaque. Example: a hidden type T that gains a new layer leaves that layer hidden,
        // because T's entry says invisible.
        Set<MTCompleteLayer> oldVisibleLayers = new HashSet<>(this.visibleLayers);
        Map<MTLayerType, LayerTypeVisibility> oldLayerTypes = new HashMap<>(this.layerTypes);
        this.visibleLayers.clear();
        this.layerTypes.clear();
        Collection<MTCompleteLayer> layers = this.model.getLayers();
        for (MTCompleteLayer modelLayer : layers) {
            // don't re-add the invisible
            if (!(oldVisibleLayers.contains(modelLayer) || !oldLayers.contains(modelLayer))) {
                continue;
            }
            if (this.visibleLayers.contains(modelLayer)) {
                continue;
            }
            LayerTypeVisibility visibility = oldLayerTypes.get(modelLayer.getLayerType());
            if (visibility != null) {
                if (visibility.visible) {
                    this.visibleLayers.add(modelLayer);
                }
                this.layerTypes.put(modelLayer.getLayerType(), visibility);
                modelLayer.setOpacity(visibility.opacity, true);
            } else {
                this.visibleLayers.add(modelLayer);
                this.layerTypes.put(modelLayer.getLayerType(), new LayerTypeVisibility());
            }
        }
        // keep the visibility of layer types that have no layers
        for (MTLayerType mTLayerType : this.model.getLayerTypes()) {
            if (!this.layerTypes.containsKey(mTLayerType)) {
                LayerTypeVisibility visibility = oldLayerTypes.get(mTLayerType);
                if (visibility == null) {
                    this.layerTypes.put(mTLayerType, new LayerTypeVisibility());
                } else {
                    this.layerTypes.put(mTLayerType, visibility);
                }
            }
        }

        // Event 6 fires only if the visible set or some visibility or opacity actually changed, as
        // judged by LayerTypeVisibility.equals.
        if (!oldVisibleLayers.equals(new HashSet<>(this.visibleLayers))
            || !this.layerTypes.equals(oldLayerTypes)) {
            fireModelChanged(6);
        }
    }

    /**
     * Removes all layers of the type specified from the model, moving their
     * vertices to the background layer, and drops them from the internal set
     * of visible layers.
     *
     * @param type the type to marked for deletion from the model
     */
    private void removeLayer(MTLayerType type) {

        // While collecting the layers to remove, the loop also notes the background layer's type
        // and drops the removed layers from visibleLayers.
        Set<MTCompleteLayer> toRemove = new HashSet<>();
        MTLayerType background = null;
        for (Iterator<MTCompleteLayer> it = this.model.getLayers().iterator(); it.hasNext();) {
            MTCompleteLayer layer = it.next();

            if (layer.isBackgroundLayer()) {
                background = layer.getLayerType();
            }
            if (type.equals(layer.getLayerType())) {
                toRemove.add(layer);
                synchronized(this) {
                    this.visibleLayers.remove(layer);
                }
            }
        }
        // Each vertex on a removed layer is moved to the background layer type and its save is
        // queued before the type itself is removed from the model.
        for (MTCompleteLayer remove : toRemove) {
            for (MTCompleteVertex vertex : remove.getVertices()) {
                this.model.moveVertexToLayerType(vertex, background);
                vertex.queueSave(this.threadAwareErrorHandler);
            }
        }
        // The layers are read after the moves, so updateVisibleLayers treats only layers that
        // appear after this point as new.
        Collection<MTCompleteLayer> oldLayers = Collections.unmodifiableCollection(this.model.getLayers());
        this.model.removeLayerType(type);
        updateVisibleLayers(oldLayers);
    }

    /**
     * Resets the layers so all layers are visible.
     */
    private void resetLayers() {
        // Runs on construction and after each reload. On the first call both structures are null
        // and are created. Later calls first push the stored per-type opacities, and the old
        // visible layers' opacities, onto equal layers and vertex layers of the loaded model,
        // firing event 10 if anything was set. layerTypes is then rebuilt with fresh default
        // entries, so every type is visible again.
        boolean hasLayers;
        synchronized (this) {
            hasLayers = this.visibleLayers != null && this.layerTypes != null;
        }
        if (hasLayers) {
            boolean shouldFireOpacityChange = false;
            synchronized (this) {
                for (MTCompleteLayer layer : this.visibleLayers) {
                    // update to propper opacities
                    for (MTCompleteLayer inModelLayer : this.model.getLayers()) {

                        if (this.layerTypes.containsKey(inModelLayer.getLayerType())) {

                            inModelLayer.setOpacity(this.layerTypes.get(inModelLayer.getLayerType()).opacity, true);
                            shouldFireOpacityChange = true;
                        }
                        if (layer.equals(inModelLayer)) {
                            inModelLayer.setOpacity(layer.getOpacity(), true);
                            shouldFireOpacityChange = true;
                        }
                    }
                    // update layer in vertex..
                    for (MTCompleteVertex vertex : this.model.getVertices()) {
                        if (layer.equals(vertex.getLayer())) {
                            vertex.getLayer().setOpacity(layer.getOpacity(), true);
                            shouldFireOpacityChange = true;
                        }
                    }
                }
            }
            if (shouldFireOpacityChange) {
                fireModelChanged(10);
            }
            this.layerTypes.clear();
        } else {
            this.layerTypes = new HashMap<>();
        }
        for (MTLayerType mTLayerType : this.model.getLayerTypes()) {
            this.layerTypes.put(mTLayerType, new LayerTypeVisibility());
        }
        // visibleLayers starts as every model layer. setVisibleLayers over all known types then
        // recomputes it, still including each layer of a known type, without firing an event.
        this.visibleLayers = new ArrayList<>(this.model.getLayers());
        setVisibleLayers(this.layerTypes.keySet(), false);
    }

    /**
     * Loads a model off the event thread and installs it in done(), which SwingWorker runs on the
     * event thread. The no-argument form reloads the current model, the other loads the given
     * revision. Both constructors set the shell busy, and the finally block in done() clears it.
     */
    private class ReloadWorker extends SwingWorker<MTCompleteModel, Void> {

        private MTModel newRevision;

        public ReloadWorker() {
            DefaultModelingModel.this.shell.setBusy(true);
        }

        public ReloadWorker(MTModel newRevision) {
            DefaultModelingModel.this.shell.setBusy(true);
            this.newRevision = newRevision;
        }

        @Override
        protected MTCompleteModel doInBackground() throws Exception {
            if (this.newRevision != null) {
                return this.newRevision.load();
            } else {
                return getModelData().load();
            }
        }

        @Override
        protected void done() {
            try {
                // get() rethrows any load failure as an ExecutionException. A null result means
                // the model is gone, so its page, if open, is closed through the Binder service.
                MTCompleteModel newModel = get();
                if (newModel != null) {
                    // The lock state and the layer state are rebuilt for the new model before
                    // event 3 is fired, so listeners see matching layers.
                    DefaultModelingModel.this.model = newModel;
                    DefaultModelingModel.this.lockState.setModel(DefaultModelingModel.this.model);
                    resetLayers();
                    fireModelChanged(3, false);
                } else {
                    Binder binder = ExtensionFramework.getService(Binder.class);
                    Page page = binder.findPageByContent(DefaultModelingModel.this.model);
                    if (page != null) {
                        binder.closePage(page, false, () -> {
                        });
                    }
                }
            } catch (ExecutionException ex) {
                // Lost read access shows a localized message and closes the model. Busy is cleared
                // before the modal dialog, and the finally block still runs after the early
                // return, clearing busy again and firing modelLoaded.
                if (ex.getCause() instanceof MTAccessException) {
                    long id = DefaultModelingModel.this.model != null ? DefaultModelingModel.this.model.getID() : -1;
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "User has lost read access to this model: " + id, ex);
                    DefaultModelingModel.this.shell.setBusy(false);
                    JOptionPane.showMessageDialog(DefaultModelingModel.this.shell.getShellFrame(),
                            langBundle.getString("ShellImpl.AccessDenied"));
                    DefaultModelingModel.this.shell.close(DefaultModelingModel.this.model);
                    return;
                }
                // Other failures go to the shared exception dialog.
                ExceptionHandler.show(ex);
            } catch (InterruptedException ex) {
                ExceptionHandler.show(ex);
            } finally {
                DefaultModelingModel.this.shell.setBusy(false);
                fireModelLoaded();
            }
        }
    }

    /**
     * Copies are checked first with every applicable rule set's acceptCopiesOf. Then each
     * non-resizable vertex must have exactly its default size; otherwise a localized invalid-size
     * failure is returned.
     */
    private ModelingRules.Result isValidSubModel(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        for (ModelingRules rules : getModelingRules()) {
            if (rules.applyTo(getModelType())) {
                ModelingRules.Result r = rules.acceptCopiesOf(this.model, vertices,
                        edges);
                if (!r.isOk()) {
                    return r;
                }
            }
        }

        for (MTCompleteVertex v : vertices) {
            if (!isResizable(v)) {
                if (!getDefaultSize(v.getVariant()).equals(
                        v.getBounds().getSize())) {
                    return fail(langBundle.getString("DefaultModelingModel.invalidSymbolSize"));
                }
            }
        }
        return OK;
    }

    /**
     * Edit that saves nothing, returned when a call has nothing to change, such as an unchanged
     * title or a grid that is off; it passes null as its second constructor argument.
     */
    private class VoidModelingEdit extends ModelingEdit {

        public VoidModelingEdit(DefaultModelingModel modelingModel) {
            super(modelingModel, null, DefaultModelingModel.this.threadAwareErrorHandler);
        }

        @Override
        public void save() {
        }

    }

    /**
     * Builds a failed result that carries the given message.
     */
    private static ModelingRules.Result fail(final String message) {
        return new ModelingRules.Result() {

            @Override
            public boolean isOk() {
                return false;
            }

            @Override
            public String getFailMessage() {
                return message;
            }
        };
    }

    /**
     * Shared success result with an empty fail message, returned by the checks when they pass.
     */
    private static final ModelingRules.Result OK = new ModelingRules.Result() {

        @Override
        public boolean isOk() {
            return true;
        }

        @Override
        public String getFailMessage() {
            return "";
        }
    };

}
