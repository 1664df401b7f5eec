/*
 * One placed occurrence of a symbol in a loaded diagram, exposed as a store object. It links to
 * its model, its symbol (as an object or an id) and its layer. It holds placement (bounds,
 * z-order, proportions), flags, label settings with bounds per language, border, image,
 * recolouring and namespaced properties. The label-bounds methods without a language use the
 * store's current language, while the others take the language explicitly. save writes
 * synchronously and throws MTRemoteChangeException on a collision, and queueSave passes the errors
 * of the asynchronous write to a handler.
 */
package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Collection;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * One placed occurrence of a symbol in a diagram.
 */
public interface MTCompleteVertex extends MTVertexHeader {

    MTCompleteModel getModel();

    MTCompleteSymbol getSymbol();

    long getSymbolID();

    /**
     * Takes a header-level MTSymbol, while getSymbol returns the full MTCompleteSymbol.
     */
    void setSymbol(MTSymbol symbol);

    SymbolType getType();

    SymbolVariant getVariant();

    /** The drawable of the variant from the drawable factories; null if none. */
    Drawable getDrawable();

    Rectangle getBounds();

    void setBounds(Rectangle bounds);

    int getZOrder();

    void setZOrder(int zOrder);

    MTCompleteLayer getLayer();

    boolean isFrozen();

    void setFrozen(boolean frozen);

    boolean isHolder();

    void setHolder(boolean holder);

    boolean isOwningSymbol();

    void setOwningSymbol(boolean owning);

    boolean isLockedProportions();

    void setLockedProportions(boolean locked);

    void setSizeRatio(float ratio);

    Collection<MTLanguage> getLanguages();

    /** Label bounds in the store's current language. */
    Rectangle getLabelBounds();

    void setLabelBounds(Rectangle bounds);

    Rectangle getLabelBounds(MTLanguage language);

    void setLabelBounds(MTLanguage language, Rectangle bounds);

    boolean isShowLabel();

    void setShowLabel(boolean show);

    boolean isCenterLabel();

    void setCenterLabel(boolean center);

    boolean isManualLabelColor();

    Color getLabelColor();

    /** null = automatic. */
    void setLabelColor(Color color);

    Font getLabelFont();

    void setLabelFont(Font font);

    BasicStroke getBorderStroke();

    void setBorderStroke(BasicStroke stroke);

    Color getBorderColor();

    void setBorderColor(Color color);

    URL getImageURL();

    void setImageURL(URL url);

    /**
     * The recolouring applied to this vertex's symbol colours, whose stored text form comes from
     * MTColorTransformer.encode.
     */
    MTColorTransformer getColorTransformer();

    void setColorTransformer(MTColorTransformer transformer);

    String getProperty(String namespace, String key);

    void save() throws MTRemoteChangeException;

    void queueSave(MTRemoteChangeHandler handler);
}
