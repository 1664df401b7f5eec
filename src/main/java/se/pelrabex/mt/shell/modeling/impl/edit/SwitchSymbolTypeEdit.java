/*
 * Sets one symbol variant on a set of symbols, remembering each symbol's previous variant so undo
 * can restore it. Saving is handled by the symbol base class.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Changes the variant of symbols (in every model they take part in); the
 * symbols have been locked in the symbol store before.
 */
public class SwitchSymbolTypeEdit extends SymbolAttributeEdit<SymbolVariant> {

    private final SymbolVariant variant;

    public SwitchSymbolTypeEdit(DefaultModelingModel modelingModel, Set<MTCompleteSymbol> symbols,
            SymbolVariant variant, MTSymbolStore symbolStore, MTRemoteChangeHandler errorHandler) {
        super(modelingModel, symbols, errorHandler);
        this.variant = variant;
    }

    public void doSwitch() {
        setAttribute();
    }

    @Override
    protected void doSetAttribute(MTCompleteSymbol symbol) {
        // The old variant must be recorded before setVariant, or undo would get the new value
        // back.
        setOldAttribute(symbol, symbol.getVariant());
        symbol.setVariant(variant);
    }

    @Override
    protected void undoSetAttribute(MTCompleteSymbol symbol) {
        symbol.setVariant(getOldAttribute(symbol));
    }
}
