/*
 * Wraps a Properties map that is loaded from and written back to a text column, with typed getters
 * and setters that encode colours, rectangles, fonts and strokes as short strings. Each getter
 * parses the string its matching setter writes. Passing null to a setter removes the key, so a
 * missing key stands for the getter's default.
 */
package se.pelrabex.store.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Formatting of a vertex, edge or layer, kept as properties text in the database.
 */
final class Props {

    private final Properties p = new Properties();

    /**
     * A null text gives an empty set of properties.
     */
    Props(String text) {
        if (text != null) {
            try {
                p.load(new StringReader(text));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    /**
     * Serialises in Properties.store format, escapes included; key order in the text is whatever
     * the underlying table yields.
     */
    String text() {
        StringWriter w = new StringWriter();
        try {
            p.store(w, null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        String text = w.toString();
        return text.substring(text.indexOf('\n') + 1); // without the date line
    }

    String get(String key) {
        return p.getProperty(key);
    }

    void set(String key, Object value) {
        if (value == null) {
            p.remove(key);
        } else {
            p.setProperty(key, value.toString());
        }
    }

    boolean bool(String key, boolean def) {
        String v = p.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    /**
     * Stored as the signed ARGB integer from getRGB and read back with alpha kept: opaque red is
     * 0xFFFF0000, stored as "-65536", which parses back to alpha 255, red 255.
     */
    Color color(String key, Color def) {
        String v = p.getProperty(key);
        return v == null ? def : new Color(Integer.parseInt(v), true);
    }

    void setColor(String key, Color c) {
        set(key, c == null ? null : c.getRGB());
    }

    /**
     * Format "x,y,width,height", for example "10,20,300,40"; a missing key gives null rather than
     * a default.
     */
    Rectangle rect(String key) {
        String v = p.getProperty(key);
        if (v == null) {
            return null;
        }
        String[] s = v.split(",");
        return new Rectangle(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]));
    }

    void setRect(String key, Rectangle r) {
        set(key, r == null ? null : r.x + "," + r.y + "," + r.width + "," + r.height);
    }

    /**
     * Format "style,size,name"; the split limit of 3 keeps any commas inside the font name, so
     * "1,12,Dialog" is bold 12-point Dialog.
     */
    Font font(String key, Font def) {
        String v = p.getProperty(key);
        if (v == null) {
            return def;
        }
        String[] s = v.split(",", 3);
        return new Font(s[2], Integer.parseInt(s[0]), Integer.parseInt(s[1]));
    }

    void setFont(String key, Font f) {
        set(key, f == null ? null : f.getStyle() + "," + f.getSize() + "," + f.getName());
    }

    /**
     * Format "width;dash,dash,...". A missing key gives a solid 1-pixel stroke. Butt caps, miter
     * joins, miter limit 10 and dash phase 0 are fixed here and are not stored.
     */
    BasicStroke stroke(String key) {
        String v = p.getProperty(key);
        if (v == null) {
            return new BasicStroke(1f);
        }
        String[] s = v.split(";");
        float[] dash = null;
        // A solid stroke is written as "2.0;", and split drops the trailing empty string, so s has
        // one element and dash stays null.
        if (s.length > 1 && !s[1].isEmpty()) {
            String[] d = s[1].split(",");
            dash = new float[d.length];
            for (int i = 0; i < d.length; i++) {
                dash[i] = Float.parseFloat(d[i]);
            }
        }
        return new BasicStroke(Float.parseFloat(s[0]), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
    }

    void setStroke(String key, BasicStroke stroke) {
        if (stroke == null) {
            set(key, null);
            return;
        }
        // Example: width 2 with dashes 4 and 2 is written "2.0;4.0,2.0".
        StringBuilder sb = new StringBuilder().append(stroke.getLineWidth()).append(';');
        if (stroke.getDashArray() != null) {
            for (int i = 0; i < stroke.getDashArray().length; i++) {
                sb.append(i > 0 ? "," : "").append(stroke.getDashArray()[i]);
            }
        }
        set(key, sb);
    }
}
