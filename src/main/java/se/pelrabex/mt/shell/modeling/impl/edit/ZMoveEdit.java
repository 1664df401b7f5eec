package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Reorders z within a layer: the first vertex of the list takes the place of
 * the last one, every other vertex the place of its predecessor.
 */
public class ZMoveEdit extends VertexAttributeEdit<Integer> {

    private final Map<MTCompleteVertex, Integer> newZ = new HashMap<>();

    public ZMoveEdit(DefaultModelingModel modelingModel, List<MTCompleteVertex> vertices,
            MTRemoteChangeHandler errorHandler) {
        super(modelingModel, vertices, errorHandler);
        for (int i = 0; i < vertices.size(); i++) {
            MTCompleteVertex from = vertices.get(i == 0 ? vertices.size() - 1 : i - 1);
            newZ.put(vertices.get(i), from.getZOrder());
        }
    }

    public void move() {
        setAttribute();
    }

    @Override
    protected void doSetAttribute(MTCompleteVertex vertex) {
        setOldAttribute(vertex, vertex.getZOrder());
        vertex.setZOrder(newZ.get(vertex));
    }

    @Override
    protected void undoSetAttribute(MTCompleteVertex vertex) {
        vertex.setZOrder(getOldAttribute(vertex));
    }
}
