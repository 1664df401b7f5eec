/*
 * A named overlay with an icon, identified by a UUID, that supplies a Drawable for each edge and
 * each vertex and says whether it can be hidden.
 */
package se.pelrabex.extensions.renderer;

import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;

public interface ModelDecorator {

    UUID getUUID();

    String getName();

    Icon getIcon();

    Drawable getDrawable(MTCompleteEdge edge);

    Drawable getDrawable(MTCompleteVertex vertex);

    boolean isHideable();
}
