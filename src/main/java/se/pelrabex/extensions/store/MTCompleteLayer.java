package se.pelrabex.extensions.store;

import java.util.Collection;

/**
 * Concrete layer of a diagram (background or typed layer) with opacity.
 */
public interface MTCompleteLayer {

    MTLayerType getLayerType();

    boolean isBackgroundLayer();

    Collection<MTCompleteVertex> getVertices();

    float getOpacity();

    /**
     * @param silent true: no change event (layers being rebuilt)
     */
    void setOpacity(float opacity, boolean silent);
}
