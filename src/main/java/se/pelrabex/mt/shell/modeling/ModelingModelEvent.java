package se.pelrabex.mt.shell.modeling;

import java.util.EventObject;
import java.util.List;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.modeling.Selection;

/**
 * Change notification of a ModelingModel. Type codes: 0 language, 1 symbol
 * types, 2 model updated, 3 loaded/reloaded, 4 layer type added, 5 removed,
 * 6 layer visibility, 7 layer z-order, 8 elements added, 9 edge types,
 * 10 layer opacity, 11 layout, 12 model removed, 13 moved to other layer,
 * 14 symbol replaced, 15 title changed. The new language and the new
 * symbol/edge types are read from the model.
 */
public class ModelingModelEvent extends EventObject {

    private final int type;
    private final Selection selection;
    private final boolean valueIsAdjusting;

    private ModelingModelEvent(ModelingModel source, int type, Selection selection, boolean adjusting) {
        super(source);
        this.type = type;
        this.selection = selection;
        this.valueIsAdjusting = adjusting;
    }

    public ModelingModelEvent(ModelingModel source, Selection selection, int type) {
        this(source, type, selection, false);
    }

    /**
     * The only constructor that can set valueIsAdjusting; all the others pass false.
     */
    public ModelingModelEvent(ModelingModel source, int type, boolean valueIsAdjusting) {
        this(source, type, null, valueIsAdjusting);
    }

    /**
     * The language argument is not kept; listeners read the new language from the source model.
     */
    public ModelingModelEvent(ModelingModel source, int type, MTLanguage language) {
        this(source, type, null, false);
    }

    /**
     * The symbolTypes argument is not kept either, and getSelection is null.
     */
    public ModelingModelEvent(ModelingModel source, int type, List<SymbolType> symbolTypes) {
        this(source, type, null, false);
    }

    /**
     * The list comes first here because List<SymbolType> and List<EdgeType> erase to the same
     * type, so the same parameter order as above would not compile. The list is not kept.
     */
    public ModelingModelEvent(ModelingModel source, List<EdgeType> edgeTypes, int type) {
        this(source, type, null, false);
    }

    public boolean isValueAdjusting() {
        return valueIsAdjusting;
    }

    /** The type code of the change (see the class comment). */
    public int getType() {
        return type;
    }

    /** The vertices and edges concerned (elements added, moved to other layer), else null. */
    public Selection getSelection() {
        return selection;
    }


}
