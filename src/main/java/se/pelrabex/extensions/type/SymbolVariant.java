package se.pelrabex.extensions.type;

import java.awt.Dimension;

/** A visual variant of a symbol type; equal when IDs are. */
public interface SymbolVariant {

    String getID();

    SymbolType getSymbolType();

    Dimension getDefaultSize();

    boolean isDefaultSizeEditable();
}
