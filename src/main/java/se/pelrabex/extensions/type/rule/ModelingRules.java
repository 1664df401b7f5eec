/*
 * Validation hooks of a modelling language: each accept or canRemove check returns a Result with
 * an ok flag and a failure message, and applyTo tells whether these rules cover a model type.
 */
package se.pelrabex.extensions.type.rule;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/** Rules of a modelling language; consulted only for model types it applies to. */
public interface ModelingRules {

    /**
     * isOk false means refused, and getFailMessage then holds the reason text.
     */
    interface Result {

        boolean isOk();

        String getFailMessage();
    }

    boolean applyTo(ModelType type);

    /**
     * Overload for an edge type between a from vertex and a to vertex; the next overload checks a
     * symbol within a model.
     */
    Result accept(MTCompleteModel model, EdgeType type, MTCompleteVertex from, MTCompleteVertex to);

    Result accept(MTCompleteModel model, MTSymbol symbol);

    Result acceptSymbol(ModelType modelType, SymbolType symbolType);

    Result acceptRelation(ModelType modelType, EdgeType edgeType);

    Result acceptTypeChange(SymbolVariant newVariant, MTCompleteVertex vertex);

    /**
     * canRemove receives plain Collections, while modifyRemovedContent below receives Lists it may
     * change.
     */
    Result canRemove(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges);

    Result acceptCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges);

    /** May add to or drop from the lists of elements about to be removed. */
    void modifyRemovedContent(List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges);
}
