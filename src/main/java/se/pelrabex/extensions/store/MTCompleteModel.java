package se.pelrabex.extensions.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.List;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A fully loaded diagram: vertices, edges, symbols, layers and layer types, edit state and lock.
 */
public interface MTCompleteModel extends MTModel {

    Collection<MTCompleteVertex> getVertices();

    Collection<MTCompleteEdge> getEdges();

    Collection<MTCompleteSymbol> getSymbols();

    /** Places the symbol as a new vertex (saved at once). */
    MTCompleteVertex addVertex(MTSymbol symbol, SymbolVariant variant, Rectangle bounds);

    /** Connects two vertices of this model (saved at once). */
    MTCompleteEdge addEdge(EdgeType type, MTCompleteVertex from, MTCompleteVertex to, List<Point> controlPoints);

    void removeVertex(MTCompleteVertex vertex);

    void removeEdge(MTCompleteEdge edge);

    /** Places a removed vertex back as the same object (saved at once). */
    void restoreVertex(MTCompleteVertex vertex);

    /** Places a removed edge back as the same object (saved at once). */
    void restoreEdge(MTCompleteEdge edge);

    Collection<MTLayerType> getLayerTypes();

    void addLayerType(MTLayerType layerType);

    void removeLayerType(MTLayerType layerType);

    Collection<MTCompleteLayer> getLayers();

    void moveVertexToLayerType(MTCompleteVertex vertex, MTLayerType layerType);

    MTEditState getEditState();

    boolean canUserWrite(MTUser user);

    /** Takes the edit lock for the current user. */
    void lock() throws MTRemoteChangeException;

    void releaseLock() throws Exception;
}
