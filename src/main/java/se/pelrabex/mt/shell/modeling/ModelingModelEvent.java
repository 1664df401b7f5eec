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

    private final boolean valueIsAdjusting;

    private ModelingModelEvent(ModelingModel source, boolean adjusting) {
        super(source);
        this.valueIsAdjusting = adjusting;
    }

    public ModelingModelEvent(ModelingModel source, Selection selection, int type) {
        this(source, false);
    }

    public ModelingModelEvent(ModelingModel source, int type, boolean valueIsAdjusting) {
        this(source, valueIsAdjusting);
    }

    public ModelingModelEvent(ModelingModel source, int type, MTLanguage language) {
        this(source, false);
    }

    public ModelingModelEvent(ModelingModel source, int type, List<SymbolType> symbolTypes) {
        this(source, false);
    }

    public ModelingModelEvent(ModelingModel source, List<EdgeType> edgeTypes, int type) {
        this(source, false);
    }

    public boolean isValueAdjusting() {
        return valueIsAdjusting;
    }



}
