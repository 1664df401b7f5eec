/*
 * Captures a vertex's symbol, variant, bounds, labels, appearance flags, layer type and z order.
 * It can later place a vertex with that state in a model, shifted by an offset and showing a given
 * symbol. With a zero offset it also restores the z order. A shifted copy keeps the z order the
 * model gives it. A copy showing a different symbol never owns that symbol.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Everything needed to place a vertex again (after its removal, or as a copy).
 */
final class VertexState {

    /**
     * Package-visible, and create compares against it to decide symbol ownership.
     */
    final MTCompleteSymbol symbol;
    private final SymbolVariant variant;
    private final Rectangle bounds;
    private final Map<MTLanguage, Rectangle> labels = new HashMap<>();
    private final Font labelFont;
    private final Color labelColor;
    private final boolean showLabel;
    private final boolean centerLabel;
    private final boolean holder;
    private final boolean frozen;
    private final boolean lockedProportions;
    private final boolean owningSymbol;
    private final BasicStroke borderStroke;
    private final Color borderColor;
    private final URL imageURL;
    private final MTColorTransformer colorTransformer;
    private final MTLayerType layerType;
    private final int zOrder;

    VertexState(MTCompleteVertex v) {
        symbol = v.getSymbol();
        variant = v.getVariant();
        // Bounds and labels are copied, so later changes to the vertex do not reach the captured
        // state.
        bounds = new Rectangle(v.getBounds());
        for (MTLanguage lang : v.getLanguages()) {
            Rectangle r = v.getLabelBounds(lang);
            // Languages with no label bounds are left out, and create sets no label for them.
            if (r != null) {
                labels.put(lang, new Rectangle(r));
            }
        }
        labelFont = v.getLabelFont();
        // A null here means the label colour was not set by hand.
        labelColor = v.isManualLabelColor() ? v.getLabelColor() : null;
        showLabel = v.isShowLabel();
        centerLabel = v.isCenterLabel();
        holder = v.isHolder();
        frozen = v.isFrozen();
        lockedProportions = v.isLockedProportions();
        owningSymbol = v.isOwningSymbol();
        borderStroke = v.getBorderStroke();
        borderColor = v.getBorderColor();
        imageURL = v.getImageURL();
        colorTransformer = v.getColorTransformer();
        // Null when the vertex has no layer; create then leaves the vertex on whatever layer
        // addVertex chose.
        layerType = v.getLayer() != null ? v.getLayer().getLayerType() : null;
        zOrder = v.getZOrder();
    }

    /** Places the state in the model, showing the given symbol, moved by (dx, dy). */
    MTCompleteVertex create(MTCompleteModel model, MTCompleteSymbol shown, int dx, int dy) {
        // The captured bounds are copied before the shift, so one state can be placed many times
        // with different offsets.
        Rectangle r = new Rectangle(bounds);
        r.translate(dx, dy);
        MTCompleteVertex v = model.addVertex(shown, variant, r);
        for (Map.Entry<MTLanguage, Rectangle> label : labels.entrySet()) {
            Rectangle l = new Rectangle(label.getValue());
            // Labels shift by the same offset as the vertex, keeping their place relative to it.
            l.translate(dx, dy);
            v.setLabelBounds(label.getKey(), l);
        }
        v.setLabelFont(labelFont);
        v.setLabelColor(labelColor);
        v.setShowLabel(showLabel);
        v.setCenterLabel(centerLabel);
        v.setHolder(holder);
        v.setFrozen(frozen);
        v.setLockedProportions(lockedProportions);
        // Ownership carries over only when the shown symbol is the same object that was captured,
        // so a copy showing another symbol never owns it.
        v.setOwningSymbol(owningSymbol && shown == symbol);
        v.setBorderStroke(borderStroke);
        v.setBorderColor(borderColor);
        v.setImageURL(imageURL);
        v.setColorTransformer(colorTransformer);
        // The layer type is reapplied only if the target model still has it.
        if (layerType != null && model.getLayerTypes().contains(layerType)) {
            model.moveVertexToLayerType(v, layerType);
        }
        // A zero offset means the vertex is being put back in place, so its old z order is
        // restored; a shifted copy keeps the z order the model assigned.
        if (dx == 0 && dy == 0) {
            v.setZOrder(zOrder);
        }
        return v;
    }
}
