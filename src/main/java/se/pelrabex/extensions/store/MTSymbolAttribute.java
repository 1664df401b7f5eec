package se.pelrabex.extensions.store;

/**
 * One attribute value of a symbol (e.g. the text of a TEXT symbol).
 */
public interface MTSymbolAttribute {

    String getName();

    boolean isEmpty();

    String getData();
}
