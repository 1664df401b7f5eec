/*
 * Groups the symbol types and edge types that a model type's palette offers.
 */
package se.pelrabex.extensions.type;

import java.util.Collection;

public interface ModelFamily {

    Collection<SymbolType> getSymbolTypes();

    Collection<EdgeType> getEdgeTypes();
}
