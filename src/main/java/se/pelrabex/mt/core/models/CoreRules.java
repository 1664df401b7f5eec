/*
 * Checks edits against the CoreModels catalogue and offers one insertion pattern. Every check
 * yields a Result from result(), whose message is read from the language bundle when the failure
 * is created; the shared OK has an empty message. Type checks go through the model type's family
 * lists and rely on the types' equals methods, which compare by ID. Edge checks first reject
 * self-edges and text endpoints, then check the edge type. Copies and type changes reuse
 * acceptSymbol.
 */
package se.pelrabex.mt.core.models;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * The rules of the core-models types: a model holds only the symbol and edge
 * types of its family; edges join two different symbols that are not texts.
 * The look: between two flow symbols of a process model activities can be
 * inserted as a sequence.
 */
public class CoreRules implements ModelingRules, ModelingLookAndFeel {

    /**
     * The symbol IDs between which getPattern offers to insert an activity.
     */
    private static final Set<String> FLOW_SYMBOLS = Set.of("ACTIVITY", "EVENT", "DECISION");
    /**
     * Built at class load with a null key, so it needs no language bundle and is shared by every
     * passing check.
     */
    private static final Result OK = result(null);

    private final CoreModels models;

    public CoreRules(CoreModels models) {
        this.models = models;
    }

    private static Result result(String failKey) {
        // The message is resolved once here, not in getFailMessage.
        String message = failKey == null ? "" : Babel.getInstance().getLanguageBundle().getString(failKey);
        return new Result() {
            @Override
            public boolean isOk() {
                return failKey == null;
            }

            @Override
            public String getFailMessage() {
                return message;
            }
        };
    }

    private static boolean isText(MTCompleteVertex v) {
        return "TEXT".equals(v.getType().getID());
    }

    @Override
    public boolean applyTo(ModelType type) {
        // Matches by ID through the types' equals methods, so any model type with a core-models ID
        // counts.
        return models.getModelTypes().contains(type);
    }

    @Override
    public Result accept(MTCompleteModel model, EdgeType type, MTCompleteVertex from, MTCompleteVertex to) {
        // The order decides the message: a self-edge on a text vertex reports selfEdge, not
        // textEdge.
        if (from.equals(to)) {
            return result("CoreRules.selfEdge");
        }
        if (isText(from) || isText(to)) {
            return result("CoreRules.textEdge");
        }
        return acceptRelation(model.getType(), type);
    }

    @Override
    public Result accept(MTCompleteModel model, MTSymbol symbol) {
        return acceptSymbol(model.getType(), symbol.getType());
    }

    @Override
    public Result acceptSymbol(ModelType modelType, SymbolType symbolType) {
        return modelType.getFamily().getSymbolTypes().contains(symbolType) ? OK : result("CoreRules.symbolType");
    }

    @Override
    public Result acceptRelation(ModelType modelType, EdgeType edgeType) {
        return modelType.getFamily().getEdgeTypes().contains(edgeType) ? OK : result("CoreRules.edgeType");
    }

    @Override
    public Result acceptTypeChange(SymbolVariant newVariant, MTCompleteVertex vertex) {
        MTCompleteModel model = vertex.getModel();
        // Turning a vertex into a text is refused while any edge of its model starts or ends at
        // it. Only after that is the new symbol type checked against the model.
        if ("TEXT".equals(newVariant.getSymbolType().getID())
                && model.getEdges().stream().anyMatch(e -> vertex.equals(e.getFrom()) || vertex.equals(e.getTo()))) {
            return result("CoreRules.textEdge");
        }
        return acceptSymbol(model.getType(), newVariant.getSymbolType());
    }

    @Override
    public Result canRemove(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        return OK;
    }

    @Override
    public Result acceptCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges) {
        // Only the vertices are checked; the first symbol type the model does not allow fails the
        // whole copy with the symbolType message.
        for (MTCompleteVertex v : vertices) {
            if (!acceptSymbol(model.getType(), v.getType()).isOk()) {
                return result("CoreRules.symbolType");
            }
        }
        return OK;
    }

    @Override
    public void modifyRemovedContent(List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
    }

    @Override
    public boolean supportsModel(ModelType type) {
        return "GENERAL_MODEL".equals(type.getID());
    }

    @Override
    public Pattern getPattern(ModelType type, SymbolVariant start, SymbolVariant end) {
        // Both ends must be ACTIVITY, EVENT or DECISION; otherwise no pattern is returned (null).
        if (!FLOW_SYMBOLS.contains(start.getID()) || !FLOW_SYMBOLS.contains(end.getID())) {
            return null;
        }
        // Finds the ACTIVITY type in the model's family and takes its first variant, which for
        // CoreModels symbols is the symbol itself.
        SymbolVariant activity = type.getFamily().getSymbolTypes().stream()
                .filter(t -> "ACTIVITY".equals(t.getID())).findFirst().get().getVariants().get(0);
        // The pattern inserts that one activity in a horizontal sequence centred around the start
        // symbol, with a gap of 40.
        return new Pattern() {
            @Override
            public PatternType getType() {
                return PatternType.SEQUENTIAL;
            }

            @Override
            public List<SymbolVariant> getPattern() {
                return List.of(activity);
            }

            @Override
            public Collection<SymbolVariant> neverEndOn() {
                return List.of();
            }

            @Override
            public boolean isHorizontal() {
                return true;
            }

            @Override
            public boolean centerAroundStart() {
                return true;
            }

            @Override
            public int getGap() {
                return 40;
            }
        };
    }

    @Override
    public Dimension getDefaultSize(MTCompleteModel model, SymbolVariant variant) {
        // The size and flag queries below return null rather than a value, and getFilter returns
        // an empty Optional.
        return null;
    }

    @Override
    public Boolean isSizeEditable(MTCompleteVertex vertex) {
        return null;
    }

    @Override
    public Boolean isMovable(MTCompleteVertex vertex) {
        return null;
    }

    @Override
    public Boolean isMovable(MTCompleteEdge edge) {
        return null;
    }

    @Override
    public Boolean isLabelVisible(MTCompleteVertex vertex) {
        return null;
    }

    @Override
    public Boolean isLabelHideable(MTCompleteVertex vertex) {
        return null;
    }

    @Override
    public Optional<ElementFilter> getFilter(MTCompleteModel model) {
        return Optional.empty();
    }
}
