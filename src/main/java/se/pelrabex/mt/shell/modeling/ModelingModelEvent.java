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
    private final boolean valueIsAdjusting;
    private final Selection selection;

    private ModelingModelEvent(ModelingModel source, int type, boolean adjusting, Selection selection) {
        super(source);
        this.type = type;
        this.valueIsAdjusting = adjusting;
        this.selection = selection;
    }

    public ModelingModelEvent(ModelingModel source, Selection selection, int type) {
        this(source, type, false, selection);
    }

    public ModelingModelEvent(ModelingModel source, int type, boolean valueIsAdjusting) {
        this(source, type, valueIsAdjusting, null);
    }

    public ModelingModelEvent(ModelingModel source, int type, MTLanguage language) {
        this(source, type, false, null);
    }

    public ModelingModelEvent(ModelingModel source, int type, List<SymbolType> symbolTypes) {
        this(source, type, false, null);
    }

    public ModelingModelEvent(ModelingModel source, List<EdgeType> edgeTypes, int type) {
        this(source, type, false, null);
    }


    public int getType() {
        return type;
    }

    public boolean isValueAdjusting() {
        return valueIsAdjusting;
    }

    public Selection getSelection() {
        return selection;
    }



}
