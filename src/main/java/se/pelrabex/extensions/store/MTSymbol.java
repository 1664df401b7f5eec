package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.SymbolType;

/**
 * Symbol reference (UUID, type) used in store events, addSymbol, replaceSymbol.
 */
public interface MTSymbol extends MTSymbolHeader {

    long getID();

    String getUUID();

    SymbolType getType();
}
