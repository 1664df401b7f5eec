/*
 * Shallow paste: symbolFor returns each original symbol unchanged, so copied vertices show the
 * same symbol objects as their originals, while layout and edges come from CopyEdit.doCopy.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Pastes vertices and edges that show the same symbols as the originals.
 */
public class CopySubmodelEdit extends CopyEdit {

    public CopySubmodelEdit(DefaultModelingModel modelingModel, Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point location, List<ModelingLookAndFeel> lafs,
            MTRemoteChangeHandler errorHandler) {
        super(modelingModel, vertices, edges, location, errorHandler);
    }

    @Override
    MTCompleteSymbol symbolFor(MTCompleteSymbol original) {
        // Returning the argument makes the cache in doCopy map each symbol to itself.
        return original;
    }
}
