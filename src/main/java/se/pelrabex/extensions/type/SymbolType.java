package se.pelrabex.extensions.type;

import java.util.List;

/** A symbol type; equal when IDs are. */
public interface SymbolType {

    String getID();

    String getName();

    /** The visual variants, the first being the default. */
    List<SymbolVariant> getVariants();
}
