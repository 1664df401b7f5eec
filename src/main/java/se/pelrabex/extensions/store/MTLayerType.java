package se.pelrabex.extensions.store;

import java.util.Collection;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Layer category that holds certain symbol types; id -1 is the background pseudo-type.
 */
public interface MTLayerType {

    long getID();

    String getTitle();

    int getZOrder();

    void setZOrder(int zOrder);

    Collection<SymbolType> getSymbolTypes();
}
