package se.pelrabex.mt.tools.text;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class TextPainter {

    private TextPainter() {
    }

    /**
     * Bounds of a label showing {@code text} in {@code font}: the text's size, centred horizontally on the old label
     * (or on the symbol when there is no old label) and keeping the old label's top.
     */
    public static Rectangle calculateNewLabelBounds(String text, Font font, Rectangle oldLabelBounds, Rectangle symbolBounds) {
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = img.createGraphics().getFontMetrics(font);
        String[] lines = (text == null ? "" : text).split("\n", -1);
        int width = 0;
        for(String line : lines) {
            width = Math.max(width, fm.stringWidth(line));
        }
        int height = lines.length * fm.getHeight();
        Rectangle ref = oldLabelBounds != null ? oldLabelBounds : symbolBounds;
        int centerX = ref.x + ref.width / 2;
        int y = oldLabelBounds != null ? oldLabelBounds.y : symbolBounds.y + (symbolBounds.height - height) / 2;
        return new Rectangle(centerX - width / 2, y, width, height);
    }
}
