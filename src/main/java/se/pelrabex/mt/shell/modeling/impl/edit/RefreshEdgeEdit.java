/*
 * Routes the given edges again with their routers, keeping their points from before so undo can
 * bring them back.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.Collection;
import java.util.Collections;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Re-routes edges with their routers.
 */
public class RefreshEdgeEdit extends GeometryEdit {

    public RefreshEdgeEdit(DefaultModelingModel modelingModel, Collection<MTCompleteEdge> edges,
            MTRemoteChangeHandler errorHandler) {
        // No selection and no vertices are recorded, so the recorded layout holds only these
        // edges' points.
        super(modelingModel, null, Collections.emptyList(), edges, errorHandler);
    }

    public void refreshEdges() {
        rerouteAll();
    }
}
