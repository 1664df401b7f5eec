/*
 * Holds one vertex of a model, as read from a VERTICES row. Symbol id, bounds, z-order and
 * optional layer sit in columns, and save writes them back through Element's save. Flags, own
 * variant, per-language label rectangles, border, image and color transformer sit in the key-value
 * props. Type and variant reads go through the symbol that the store loads by id.
 */
package se.pelrabex.store.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A vertex row; formatting and label layout per language live in PROPS.
 */
final class VertexImpl extends Element implements MTCompleteVertex {

    /**
     * The constructor reads columns 4 to 10 by position, so reordering this list needs matching
     * index changes there.
     */
    static final String SELECT = "SELECT ID, UUID, PROPS, SYMBOL_ID, X, Y, W, H, Z_ORDER, LAYER_ID FROM VERTICES";

    private long symbolId;
    private Rectangle bounds;
    private int zOrder;
    private Long layerId;

    VertexImpl(ModelImpl model, ResultSet rs) throws SQLException {
        super(model, rs);
        symbolId = rs.getLong(4);
        bounds = new Rectangle(rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getInt(8));
        zOrder = rs.getInt(9);
        long layer = rs.getLong(10);
        // LAYER_ID may be SQL NULL, and getLong then answers 0, so wasNull is what tells a missing
        // layer from layer 0.
        layerId = rs.wasNull() ? null : layer;
    }

    @Override
    public SymbolImpl getSymbol() {
        return model.store.symbol(symbolId);
    }

    @Override
    public long getSymbolID() {
        return symbolId;
    }

    @Override
    public void setSymbol(MTSymbol symbol) {
        symbolId = symbol.getID();
    }

    @Override
    public SymbolType getType() {
        return getSymbol().getType();
    }

    @Override
    public SymbolVariant getVariant() {
        String own = props.get("variant");
        // The vertex's own variant id overrides its symbol's. An id the symbol type lacks falls
        // back to that type's first variant through Types.variant.
        return own != null ? Types.variant(getSymbol().getTypeID(), own) : getSymbol().getVariant();
    }

    void setVariantID(String variantId) {
        props.set("variant", variantId);
    }

    @Override
    public Drawable getDrawable() {
        return Types.drawable(this);
    }

    @Override
    public Rectangle getBounds() {
        // Copying on the way out and on the way in keeps callers from changing the stored
        // rectangle through their own reference.
        return new Rectangle(bounds);
    }

    @Override
    public void setBounds(Rectangle bounds) {
        this.bounds = new Rectangle(bounds);
    }

    @Override
    public int getZOrder() {
        return zOrder;
    }

    @Override
    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    Long getLayerID() {
        return layerId;
    }

    void setLayerID(Long layerId) {
        this.layerId = layerId;
    }

    @Override
    public MTCompleteLayer getLayer() {
        return model.layerTypeOf(this).layer;
    }

    @Override
    public boolean isFrozen() {
        return props.bool("frozen", false);
    }

    @Override
    public void setFrozen(boolean frozen) {
        props.set("frozen", frozen);
    }

    @Override
    public boolean isHolder() {
        return props.bool("holder", false);
    }

    @Override
    public void setHolder(boolean holder) {
        props.set("holder", holder);
    }

    @Override
    public boolean isOwningSymbol() {
        // Unlike the frozen, holder and proportion flags, this one defaults to true when the prop
        // is absent.
        return props.bool("owning", true);
    }

    @Override
    public void setOwningSymbol(boolean owning) {
        props.set("owning", owning);
    }

    @Override
    public boolean isLockedProportions() {
        return props.bool("lockedProportions", false);
    }

    @Override
    public void setLockedProportions(boolean locked) {
        props.set("lockedProportions", locked);
    }

    @Override
    public void setSizeRatio(float ratio) {
        props.set("sizeRatio", ratio);
    }

    @Override
    public Collection<MTLanguage> getLanguages() {
        return model.store.getCurrentLanguages();
    }

    @Override
    public Rectangle getLabelBounds() {
        MTLanguage language = model.store.getCurrentLanguage();
        // Null while no language is current, and in that case setLabelBounds below does nothing.
        return language != null ? getLabelBounds(language) : null;
    }

    @Override
    public void setLabelBounds(Rectangle r) {
        MTLanguage language = model.store.getCurrentLanguage();
        if (language != null) {
            setLabelBounds(language, r);
        }
    }

    @Override
    public Rectangle getLabelBounds(MTLanguage language) {
        Rectangle r = props.rect("label." + language.getID());
        // With no stored rectangle, the label sits under the vertex with a 2 px gap, 16 high and
        // just as wide: bounds (10, 20, 100, 40) give (10, 62, 100, 16). The props key is "label."
        // followed by the language id.
        return r != null ? r : new Rectangle(bounds.x, bounds.y + bounds.height + 2, bounds.width, 16);
    }

    @Override
    public void setLabelBounds(MTLanguage language, Rectangle r) {
        props.setRect("label." + language.getID(), r);
    }

    @Override
    public boolean isShowLabel() {
        return props.bool("showLabel", true);
    }

    @Override
    public void setShowLabel(boolean show) {
        props.set("showLabel", show);
    }

    @Override
    public boolean isCenterLabel() {
        return props.bool("centerLabel", true);
    }

    @Override
    public void setCenterLabel(boolean center) {
        props.set("centerLabel", center);
    }

    @Override
    public boolean isManualLabelColor() {
        // True as soon as any labelColor value is stored, whatever that value is.
        return props.get("labelColor") != null;
    }

    @Override
    public BasicStroke getBorderStroke() {
        return props.stroke("borderStroke");
    }

    @Override
    public void setBorderStroke(BasicStroke stroke) {
        props.setStroke("borderStroke", stroke);
    }

    @Override
    public Color getBorderColor() {
        return props.color("borderColor", Color.DARK_GRAY);
    }

    @Override
    public void setBorderColor(Color color) {
        props.setColor("borderColor", color);
    }

    @Override
    public URL getImageURL() {
        try {
            // A stored string that is not a valid URL reads as null instead of failing.
            return props.get("image") != null ? new URL(props.get("image")) : null;
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    @Override
    public void setImageURL(URL url) {
        props.set("image", url);
    }

    @Override
    public MTColorTransformer getColorTransformer() {
        return MTColorTransformer.parse(props.get("colorTransformer"));
    }

    @Override
    public void setColorTransformer(MTColorTransformer transformer) {
        props.set("colorTransformer", transformer != null ? transformer.encode() : null);
    }

    @Override
    public String getProperty(String namespace, String key) {
        // Namespaced properties are stored flat under the single key namespace + "/" + key.
        return props.get(namespace + "/" + key);
    }

    @Override
    public void save() {
        // The column list and the values that follow must stay in the same order, one value per
        // placeholder.
        save("VERTICES", "SYMBOL_ID=?, X=?, Y=?, W=?, H=?, Z_ORDER=?, LAYER_ID=?",
                symbolId, bounds.x, bounds.y, bounds.width, bounds.height, zOrder, layerId);
    }

    @Override
    public String toString() {
        return "Vertex " + id + " (" + getSymbol().getTitle() + ")";
    }
}
