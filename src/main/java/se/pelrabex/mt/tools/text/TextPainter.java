package se.pelrabex.mt.tools.text;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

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

    /**
     * Paints the text centred in the area, turned by the angle (radians) around the area's centre; lines are
     * broken at spaces to fit the area's width.
     */
    public static void paint(Graphics2D g, String text, Font font, Paint paint, Rectangle area, double angle) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setFont(font);
        g2.setPaint(paint);
        g2.rotate(angle, area.getCenterX(), area.getCenterY());
        FontMetrics fm = g2.getFontMetrics();
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && fm.stringWidth(longer) > area.width) {
                    lines.add(line);
                    longer = word;
                }
                line = longer;
            }
            lines.add(line);
        }
        int y = (int) area.getCenterY() - lines.size() * fm.getHeight() / 2 + fm.getAscent();
        for (String line : lines) {
            g2.drawString(line, (int) area.getCenterX() - fm.stringWidth(line) / 2, y);
            y += fm.getHeight();
        }
        g2.dispose();
    }
}
