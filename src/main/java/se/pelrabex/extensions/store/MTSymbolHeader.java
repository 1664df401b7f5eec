package se.pelrabex.extensions.store;

/**
 * Lightweight symbol reference; {@link #load()} returns the full symbol.
 */
public interface MTSymbolHeader {

    MTCompleteSymbol load();
}
