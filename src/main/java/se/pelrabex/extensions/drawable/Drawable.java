package se.pelrabex.extensions.drawable;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.store.MTLanguage;

/** Vector description of a symbol, edge or decoration: parts 0..n-1 painted in order. */
public interface Drawable {

    enum PaintMode { FILL, STROKE, TEXT }

    enum TextDirection { HORIZONTAL, VERTICAL_UP }

    enum TextHorizontalAlign { CENTER }

    enum TextVerticalAlign { MIDDLE }

    String getId();

    Shape getOutline(Rectangle bounds);

    int getShapeCount(Rectangle bounds);

    Shape getShape(int index, Rectangle bounds);

    /** Paint of a part for the mode, or null when the part is not painted that way. */
    Paint getPaint(PaintMode paintMode, int index, Rectangle bounds);

    boolean isPaintTransformable(PaintMode paintMode, int index);

    boolean useHyphenation(int index);

    boolean hasShadow();

    boolean isBorder(int index);

    boolean isFillImage(int index);

    Stroke getStroke(int index);

    BufferedImage getFillImage(int index, MTLanguage language);

    boolean hasText(int index);

    String getText(int index, MTLanguage language);

    Font getTextFont(int index);

    TextDirection getTextDirection(int index);

    TextHorizontalAlign getTextHorizontalAlign(int index);

    TextVerticalAlign getTextVerticalAlign(int index);
}
