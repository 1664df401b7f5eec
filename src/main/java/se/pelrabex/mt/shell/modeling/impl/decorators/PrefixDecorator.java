/*
 * Supplies the decorator that draws a vertex symbol's prefix as a small rounded label next to the
 * vertex; edges get no decoration. getDrawable(vertex) returns a PrefixDrawable only when the
 * trimmed prefix is non-empty. That drawable computes all its geometry once, in its constructor,
 * from the vertex bounds, model type and swimlane orientation. Its getters then hand back those
 * cached shapes, a fixed font and fixed colours.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PrefixDecorator implements ModelDecorator {
    
    @Override
    public UUID getUUID() {
        // A constant UUID, so the decorator's identity is the same on every call.
        return UUID.fromString("5fedf160-1eda-11e3-8224-0800200c9a66");
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("PrefixDecorator.name");
    }

    @Override
    public Icon getIcon() {
        // The URL constructor throws MalformedURLException when no handler is registered for the
        // icon: scheme; the decorator then has no icon.
        try {
            return new HiDpiIcon(new URL("icon:t24/fingerprint.png"));
        } catch (MalformedURLException ex) {
            return null;
        }
    }  
    
    @Override
    public Drawable getDrawable(MTCompleteEdge edge) {
        // Edges never carry a prefix label.
        return null;
    }

    @Override
    public Drawable getDrawable(MTCompleteVertex vertex) {
        String id = vertex.getSymbol().getPrefix();
        // Both null and whitespace-only prefixes yield no drawable, which is also what lets the
        // PrefixDrawable constructor trim the prefix without a null check.
        if (id == null || id.trim().isEmpty())
            return null;
        return new PrefixDrawable(vertex);
    }

    @Override
    public boolean isHideable() {
        // Whether the label can be hidden follows the application profile setting rather than
        // anything on the vertex.
        return ApplicationProfileDudemeister.instance().isUseObjectIdentity();
    }
    
    private class PrefixDrawable implements Drawable {
        
        /**
         * Part indices as used by getShape, getStroke, getPaint and hasText; getShapeCount reports
         * two parts.
         */
        private final int SHAPE_OUTLINE = 0;
        private final int SHAPE_TEXT = 1;
        

        private final String uuid;
        private final Rectangle bounds;
        private final String prefix;
        private final Font font;
        private final Rectangle textBounds;
        private final RoundRectangle2D outline;
        private final boolean isHorizontal;
        
        public PrefixDrawable(MTCompleteVertex vertex) {
            
            this.uuid = vertex.getUUID();
            this.bounds = vertex.getBounds();
            this.prefix = vertex.getSymbol().getPrefix().trim();
            
            String modelType = vertex.getModel().getTypeID();
            String swimLaneOrientation = vertex.getProperty("se.pelrabex.swimlane", "swimlane.orientation");
            // The null check comes first because a switch on a null String throws
            // NullPointerException.
            isHorizontal = swimLaneOrientation != null && isHorizontal(bounds, swimLaneOrientation);
            
            
            font = new Font("Arial", Font.PLAIN, 10);
            // The Canvas is used only to obtain FontMetrics, so the label can be sized to the
            // exact text width.
            FontMetrics fm = new Canvas().getFontMetrics(font);
            int textWidth = fm.stringWidth(prefix);
            int textHeight = fm.getHeight();
            
            if ("INFORMATION_MODEL".equals(modelType) || "CONCEPT_MODEL".equals(modelType)) {
                // For these two model types the label sits at the top-right corner: with x=100,
                // y=50, width=80, textWidth=20 and textHeight=13 this gives a rectangle at (162,
                // 47) of size 24x13.
                textBounds = new Rectangle(bounds.x + bounds.width - textWidth + 2, bounds.y-3, textWidth + 4, textHeight);
            } else {
                if (isHorizontal) {
                    // In a horizontal swimlane the label sits left of the vertex and is centred on
                    // its height; width and height are swapped because the text is drawn rotated
                    // upward.
                    textBounds = new Rectangle(bounds.x - textHeight - 4, bounds.y + (bounds.height - textWidth - 10) / 2, textHeight - 3 , textWidth + 10);
                } else {
                    // Otherwise the label is centred above the vertex. With x=100, width=80 and
                    // textWidth=20, x is 100+(80-24)/2=128; if y=10, y-17 is -7, which is clamped
                    // to 1 to keep it on the canvas.
                    textBounds = new Rectangle(bounds.x + (bounds.width - textWidth - 4) / 2, Math.max(1, (bounds.y - textHeight - 4)), textWidth + 4, textHeight);
                }
            }
            int padding = 6; 
            // Widens textBounds by 3 on each side and by 1 in height: textBounds (162, 47, 24x13)
            // becomes an outline at (159, 47, 30x14) with corner arcs of 4.
            outline = new RoundRectangle2D.Double(textBounds.x - padding / 2, textBounds.y, textBounds.width + padding, textBounds.height + 1, 4, 4);
        }

        private boolean isHorizontal(Rectangle bounds, String orientation) {
            switch (orientation) {
                case "AUTO":
                    // AUTO treats wider-than-tall bounds as horizontal, LEFT always does, and any
                    // other value never does.
                    return bounds.width > bounds.height;
                case "LEFT":
                    return true;
                default:
                    return false;
            }
        }
        
        
        @Override
        public String getId() {
            return "alias-drawable-" + uuid;
        }

        @Override
        public boolean isPaintTransformable(PaintMode paintMode, int partId) {
            return false;
        }

        @Override
        public Paint getPaint(PaintMode paintMode, int partId, Rectangle bounds) {
            switch (paintMode) {
                case FILL:
                    // Only the outline part is filled and stroked; text is always black whatever
                    // the part index.
                    return partId == SHAPE_OUTLINE ? new Color(250, 250, 250) : null;
                case STROKE:
                    return partId == SHAPE_OUTLINE ? new Color(170, 170, 170) : null;
                case TEXT:
                    return Color.BLACK;
            }
            return null;
        }

        @Override
        public boolean useHyphenation(int i) {
            return false;
        }

        @Override
        public boolean hasShadow() {
            return false;
        }

        @Override
        public int getShapeCount(Rectangle bounds) {
            return 2;
        }

        @Override
        public Shape getOutline(Rectangle bounds) {
            return outline;
        }

        @Override
        public Shape getShape(int index, Rectangle bounds) {
            // Any index other than SHAPE_OUTLINE yields the text rectangle.
            return (index == SHAPE_OUTLINE) ? outline : textBounds;
        }

        @Override
        public boolean isBorder(int i) {
            return false;
        }

        @Override
        public boolean isFillImage(int i) {
            return false;
        }

        @Override
        public Stroke getStroke(int index) {
            return index == SHAPE_OUTLINE ? new BasicStroke(1) : null;
        }

        @Override
        public BufferedImage getFillImage(int i, MTLanguage mtl) {
            return null;
        }

        @Override
        public boolean hasText(int index) {
            return index == SHAPE_TEXT;
        }

        @Override
        public String getText(int index, MTLanguage lang) {
            // The same prefix is returned for every index; only the part for which hasText is true
            // gets it drawn.
            return prefix;
        }

        @Override
        public Font getTextFont(int index) {
            return font;
        }  

        @Override
        public TextDirection getTextDirection(int index) {
            // Horizontal swimlane labels read bottom-to-top to fit the rotated rectangle built in
            // the constructor.
            return isHorizontal ? TextDirection.VERTICAL_UP : TextDirection.HORIZONTAL;
        }

        @Override
        public TextHorizontalAlign getTextHorizontalAlign(int index) {
            return TextHorizontalAlign.CENTER;
        }

        @Override
        public TextVerticalAlign getTextVerticalAlign(int index) {
            return TextVerticalAlign.MIDDLE;
        }        
    }
}
