package se.pelrabex.extensions.drawable;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;

/** Produces the drawables of vertices and edges; null when it has none for the element's type. */
public interface DrawableFactory {

    /**
     * One factory serves both element kinds; the overload is chosen by the argument's static type.
     */
    Drawable getDrawable(MTCompleteVertex vertex);

    Drawable getDrawable(MTCompleteEdge edge);
}
