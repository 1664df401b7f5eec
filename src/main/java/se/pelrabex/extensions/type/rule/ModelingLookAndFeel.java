/*
 * Per-notation answers on look and behaviour; several implementations may be registered, and
 * findPrio takes the first non-null answer among those supporting a model type, so null defers to
 * the next one.
 */
package se.pelrabex.extensions.type.rule;

import java.awt.Dimension;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/** Notation-specific look and behaviour; a null answer means no opinion. */
public interface ModelingLookAndFeel {

    /**
     * Describes a layout pattern by its type, an ordered variant list, variants it must not end
     * on, orientation, centering around the start, and a gap.
     */
    interface Pattern {

        enum PatternType { SEQUENTIAL }

        PatternType getType();

        List<SymbolVariant> getPattern();

        Collection<SymbolVariant> neverEndOn();

        boolean isHorizontal();

        boolean centerAroundStart();

        int getGap();
    }

    interface ElementFilter {

        Collection<MTCompleteVertex> getVertices(MTCompleteModel model);

        Collection<MTCompleteEdge> getEdges(MTCompleteModel model);
    }

    boolean supportsModel(ModelType type);

    Pattern getPattern(ModelType type, SymbolVariant start, SymbolVariant end);

    Dimension getDefaultSize(MTCompleteModel model, SymbolVariant variant);

    /**
     * Boxed Boolean, so that null can mean no opinion.
     */
    Boolean isSizeEditable(MTCompleteVertex vertex);

    Boolean isMovable(MTCompleteVertex vertex);

    Boolean isMovable(MTCompleteEdge edge);

    Boolean isLabelVisible(MTCompleteVertex vertex);

    Boolean isLabelHideable(MTCompleteVertex vertex);

    /**
     * findPrio treats an empty Optional as a non-null answer, so it stops at the first supporting
     * implementation even when that one has no filter.
     */
    Optional<ElementFilter> getFilter(MTCompleteModel model);

    /** The first non-null answer of the look-and-feels supporting the type, in list (priority) order. */
    static <T> Optional<T> findPrio(List<ModelingLookAndFeel> lafs, ModelType type, Function<ModelingLookAndFeel, T> query) {
        // The stream is lazy, so query runs on supporting entries in order only until one returns
        // non-null: with [A unsupported, B answering null, C answering 40x30], the result is
        // Optional of 40x30 and A is never queried; if every entry defers, the result is empty.
        return lafs.stream()
                .filter(laf -> laf.supportsModel(type))
                .map(query)
                .filter(answer -> answer != null)
                .findFirst();
    }
}
