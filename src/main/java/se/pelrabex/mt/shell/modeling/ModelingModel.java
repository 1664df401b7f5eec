/*
 * Declares the operations that ModelingCanvas and ModelRenderer drive on an open diagram. Each
 * check method (the can... and is... queries) answers with a boolean or a ModelingRules.Result,
 * while the matching command returns an UndoableEdit, or several, for the caller to register. A
 * drag is split into a start call, repeated update calls and then either cancel or finish. Only
 * the finish call yields an edit. Listeners of type ModelingModelListener are registered and
 * removed here.
 */
package se.pelrabex.mt.shell.modeling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.LockState;

/**
 * Editing facade of one open diagram: queries, hit-testing, layer view,
 * validation checks and every undoable editing command.
 */
public interface ModelingModel {

    /** Handle of a resize: the edge or corner that is dragged. */
    enum Direction {
        /**
         * ModelingCanvas places each handle by the words in these names: WEST or EAST picks the
         * left or right edge, a NORTH or SOUTH prefix picks the top or bottom, and a missing word
         * means the centre. For example, NORTH_EAST is the top-right corner and NORTH is the top
         * middle, so renaming a constant moves its handle.
         */
        NORTH, NORTH_EAST, EAST, SOUTH_EAST, SOUTH, SOUTH_WEST, WEST, NORTH_WEST
    }

    /**
     * Passed to canAlignVertices and alignVertices together with a Selection.
     */
    enum AlignType {
        ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT, ALIGN_TOP, ALIGN_MIDDLE, ALIGN_BOTTOM,
        ALIGN_WIDTH, ALIGN_HEIGHT, ALIGN_SIZE
    }

    /**
     * Target place passed to moveOnDepth for a single vertex.
     */
    enum DepthPosition {
        INNERMOST, NEXT_INWARD, NEXT_OUTWARD, OUTERMOST
    }

    /**
     * Returned by setSymbolType instead of a bare edit, so the caller gets the rule verdict, the
     * edit, the symbol and model that broke a rule, and whether the check timed out.
     */
    interface SymbolTypeChangeResult {
        ModelingRules.Result result();

        UndoableEdit getUndoableEdit();

        MTCompleteSymbol getRuleBreakingSymbol();

        MTModelHeader getRuleBreakingModel();

        boolean isTimeout();
    }

    /**
     * Returns a list of edits rather than one, so the caller registers each of them; hasPattern
     * takes the same pair of vertices.
     */
    List<UndoableEdit> addPattern(MTCompleteVertex start, MTCompleteVertex stop, EdgeRouter router);

    boolean hasPattern(MTCompleteVertex start, MTCompleteVertex stop);

    Dimension getDefaultSize(SymbolVariant variant);

    MTRemoteChangeHandler getDefaultErrorHandler();

    void setDefaultErrorHandler(MTRemoteChangeHandler errorHandler);

    /**
     * The offset is the total drag distance from the press point, which is the same value that
     * move and resize receive.
     */
    boolean canResize(Selection selection, Direction direction, Point offset);

    boolean isResizable(MTCompleteVertex vertex);

    boolean canMove(Selection selection, Point offset);

    boolean isMovable(MTCompleteVertex vertex);

    boolean isMovable(MTCompleteEdge edge);

    ModelingRules.Result canCreateEdge(EdgeType type, MTCompleteVertex from, MTCompleteVertex to, List<Point> points);

    ModelingRules.Result canAddSymbol(MTSymbol symbol);

    ModelingRules.Result canRemove(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges);

    ModelingRules.Result canCopySubmodel(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges, Point location);

    ModelingRules.Result canCopySubmodelUsingSymbol(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges, Point location);

    boolean canAlignVertices(Selection selection, AlignType type);

    boolean canSetDefaultSize(Selection selection);

    void dispose();

    void reload();

    MTCompleteModel getModelData();

    LockState getLockState();

    MTLanguage getLanguage();

    Collection<MTLanguage> getLanguages();

    ModelType getModelType();

    List<SymbolType> getSymbolTypes();

    List<EdgeType> getEdgeTypes();

    void addModelingModelListener(ModelingModelListener mml);

    void removeModelingModelListener(ModelingModelListener mml);

    /**
     * ModelingCanvas passes the current selection's edges as the third argument, so that
     * collection takes part in the lookup.
     */
    MTCompleteEdge getEdge(Point p, boolean includeLabel, Collection<? extends MTEdgeHeader> edges);

    /**
     * ModelingCanvas uses the result as an edge segment only when it has exactly two points and
     * ignores any other length.
     */
    Point[] getSegment(Point p);

    /**
     * The rubber band asks for edges with includeLabel false but for vertices with includeLabel
     * true.
     */
    Collection<MTCompleteEdge> getEdges(Rectangle bounds, boolean includeLabel);

    /**
     * ModelingCanvas passes the selection's vertices here. When looking for an edge target it
     * passes List.of() with includeLabel false.
     */
    MTCompleteVertex getVertex(Point p, boolean includeLabel, Collection<? extends MTVertexHeader> vertices);

    Collection<MTCompleteVertex> getVertices(Rectangle bounds, boolean includeLabel);

    Collection<MTCompleteEdge> getVisibleEdges();

    /**
     * ModelRenderer paints a vertex only if it is both in this collection and in a visible layer.
     * Decorations, however, are drawn for every vertex listed here.
     */
    Collection<MTCompleteVertex> getVisibleVertices();

    Collection<MTCompleteVertex> getVertices();

    /**
     * ModelRenderer sorts these layers by their layer type's z-order and clamps each opacity to
     * 0..1 before painting.
     */
    Collection<MTCompleteLayer> getVisibleLayers();

    Collection<MTLayerType> getVisibleLayerTypes();

    Collection<MTLayerType> getHiddenLayerTypes();

    void setVisibleLayerTypes(Collection<MTLayerType> layers);

    void setLayerTypeOpacity(MTLayerType layerType, float opacity);

    void setLayerZOrder(List<MTLayerType> types, List<Integer> zOrders);

    void addLayerType(MTLayerType newLayerType);

    void removeLayerType(MTLayerType layerType);

    List<MTLayerType> getLayerTypes();

    /**
     * When this is false, ModelRenderer skips the vertex's title, and area() leaves out its label
     * bounds.
     */
    boolean isLabelVisible(MTCompleteVertex vertex);

    boolean isLabelHideable(MTCompleteVertex vertex);

    MTEditState getEditState();

    /**
     * ModelingCanvas calls this only when the page is writable, with snapLabels true and
     * shouldSnap false while Alt is held. The order is startMove, then move on every drag, then
     * cancelMove or finishMove.
     */
    void startMove(Selection selection, boolean snapLabels, boolean shouldSnap);

    /**
     * The offset is cumulative from the press point, not the step since the last drag. A press at
     * (10,10) dragged to (25,12) gives (15,2). ModelingCanvas catches ValidationException from
     * this call and keeps the gesture going.
     */
    void move(Point offset, boolean align, boolean snap);

    /**
     * ModelingCanvas calls this instead of finishMove when the release point equals the press
     * point, so a plain click leaves no edit behind.
     */
    void cancelMove();

    /**
     * ModelingCanvas hands this method to page.edit as a reference, so the page makes the call and
     * receives the edit.
     */
    UndoableEdit finishMove();

    /**
     * ModelingCanvas passes the handle found under the pointer, snapLabels true, and
     * constrainProportions true when Shift is held at press time.
     */
    void startResize(Selection selection, Direction direction, boolean snapLabels, boolean constrainProportions);

    /**
     * LockState.acquire calls model.lock() only while its own locked flag is false. That flag is
     * cleared by its released method, which its comment ties to this call.
     */
    void releaseLock();

    /**
     * keepProportions follows the Shift key on every drag, so it can differ from the
     * constrainProportions given to startResize.
     */
    void resize(Point offset, boolean keepProportions);

    void cancelResize();

    UndoableEdit finishResize();

    Dimension getMaximumModelSize();

    UndoableEdit moveToLayer(Collection<MTCompleteVertex> vertices, MTLayerType layer);

    UndoableEdit addSymbol(MTSymbol symbol, boolean newSymbol, Rectangle bounds, Font font, Color fontColor);

    UndoableEdit[] addOutput(MTCompleteVertex source, MTSymbol symbol, boolean newSymbol, Font font, Color fontColor, Rectangle bounds, boolean preferLabelOnTop, EdgeRouter router, EdgeType edgeType, boolean reverseEdge, double fromAngle, double toAngle);

    UndoableEdit addEdge(boolean reverseEdge, MTCompleteVertex target, MTCompleteVertex source, double toAngle, double fromAngle, EdgeRouter router, EdgeType edgeType);

    /**
     * Throws the checked MTRemoteChangeException, so callers must handle a failed remote change.
     * Unlike the commands around it, it returns a symbol, not an edit.
     */
    MTCompleteSymbol createSymbol(SymbolVariant variant, String title) throws MTRemoteChangeException;

    MTCompleteSymbol loadSymbol(long symbolID);

    UndoableEdit setLockProportions(Collection<MTCompleteVertex> vertices, boolean lock);

    UndoableEdit setCenterLabels(Collection<MTCompleteVertex> vertices, boolean center);

    UndoableEdit setShowLabels(Collection<MTCompleteVertex> vertices, boolean showLabels);

    UndoableEdit setHolder(Collection<MTCompleteVertex> vertices, boolean holder);

    UndoableEdit setAlignToGrid(Selection selection);

    UndoableEdit remove(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges);

    UndoableEdit copySubmodel(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges, Point location);

    UndoableEdit copySubmodelUsingSymbols(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges, Point location);

    UndoableEdit createEdge(EdgeType type, EdgeRouter router, MTCompleteVertex from, MTCompleteVertex to, List<Point> points, String title, Font font, Color fontColor);

    UndoableEdit setDefaultLabelSize(Selection selection);

    UndoableEdit setDefaultSize(Selection selection);

    UndoableEdit setEdgesTranslated(Collection<MTCompleteEdge> edges, MTLanguage lang, boolean isTranslated);

    UndoableEdit setVerticesTranslated(Collection<MTCompleteVertex> vertices, MTLanguage lang, boolean isTranslated);

    UndoableEdit setFreeze(Selection selection, boolean value);

    UndoableEdit setImage(Collection<MTCompleteVertex> vertices, URL imageURL);

    UndoableEdit setVertexBorder(Collection<MTCompleteVertex> vertices, BasicStroke stroke, Color color);

    UndoableEdit setEdgeStroke(Collection<MTCompleteEdge> edges, BasicStroke stroke, Color color);

    UndoableEdit alignVertices(Selection selection, AlignType type);

    UndoableEdit adjustEdges(Collection<MTCompleteEdge> edges, boolean avoidance);

    UndoableEdit setVertexLabelColor(Collection<MTCompleteVertex> vertices, Color c);

    UndoableEdit setModelAsHome(Collection<MTCompleteVertex> vertices, boolean home);

    /**
     * Unlike the other setters, this returns a SymbolTypeChangeResult, whose edit may be absent
     * when the rules refuse.
     */
    SymbolTypeChangeResult setSymbolType(Collection<MTCompleteVertex> vertices, SymbolVariant newVariant);

    ModelingRules.Result isTypeChangeOkLocally(Collection<MTCompleteVertex> vertices, SymbolVariant newVariant);

    UndoableEdit setVertexLabelFont(Collection<MTCompleteVertex> vertices, Font f);

    UndoableEdit setLabelBounds(Collection<MTCompleteVertex> vertices, MTCompleteVertex copyFrom);

    UndoableEdit setColorTransformer(Collection<MTCompleteVertex> vertices, MTColorTransformer transformer);

    UndoableEdit moveOnDepth(MTCompleteVertex vertex, DepthPosition position);

    UndoableEdit setVertexTitle(MTCompleteVertex vertex, MTLanguage language, String title);

    UndoableEdit setVertexTitle(MTCompleteVertex vertex, String title);

    UndoableEdit replaceSymbol(MTCompleteVertex vertex, MTSymbol newSymbol);

    UndoableEdit setEdgeLabelColor(Collection<MTCompleteEdge> edges, Color c);

    UndoableEdit clearControlPoints(MTCompleteEdge edge);

    UndoableEdit setEdgeRouter(MTCompleteEdge edge, EdgeRouter router);

    UndoableEdit addControlPoint(MTCompleteEdge edge, Point[] segment, Point newPoint);

    UndoableEdit setEdgeLabelFont(Collection<MTCompleteEdge> edges, Font f);

    UndoableEdit setEdgeTitle(MTCompleteEdge edge, MTLanguage language, String title);

    UndoableEdit setEdgeTitle(MTCompleteEdge edge, String title);

    UndoableEdit setEdgeType(Collection<MTCompleteEdge> edges, EdgeType edgeType);

    boolean canPlaceEdge(MTCompleteVertex vertex);

    UndoableEdit setHideArrow(Collection<MTCompleteEdge> edges, boolean hide);

    UndoableEdit reverseDirection(Selection selection);

    UndoableEdit refreshEdges(Collection<MTCompleteEdge> edges);
}
