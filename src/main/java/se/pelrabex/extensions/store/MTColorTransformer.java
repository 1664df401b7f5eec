/*
 * Recolours symbol colours and round-trips through a text form: encode writes "grey" or "tint:"
 * followed by a signed ARGB int, and parse rebuilds the matching transformer.
 */
package se.pelrabex.extensions.store;

import java.awt.Color;

/**
 * Recolouring of a symbol's drawable (tint, greyscale), stored per vertex.
 */
public interface MTColorTransformer {

    Color transform(Color color);

    /** Text form stored in the repository, read back by {@link #parse(String)}. */
    String encode();

    /**
     * Null or empty text gives no transformer. Any text other than "grey" is read as a tint,
     * skipping its first five characters, so it must start with "tint:".
     */
    static MTColorTransformer parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (text.equals("grey")) {
            return greyscale();
        }
        // The true flag keeps the alpha byte, so "tint:-65536" gives opaque red (255, 0, 0).
        return tint(new Color(Integer.parseInt(text.substring(5)), true));
    }

    static MTColorTransformer greyscale() {
        return new MTColorTransformer() {
            @Override
            public Color transform(Color c) {
                // Weighted luma, so red (255, 0, 0) becomes grey 76 with its alpha kept.
                int g = (int) (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue());
                return new Color(g, g, g, c.getAlpha());
            }

            @Override
            public String encode() {
                return "grey";
            }
        };
    }

    static MTColorTransformer tint(Color tint) {
        return new MTColorTransformer() {
            @Override
            public Color transform(Color c) {
                // Each channel is averaged with the tint, so (100, 200, 0) with tint (200, 0, 0)
                // gives (150, 100, 0); the input's alpha is kept and the tint's alpha is ignored.
                return new Color((c.getRed() + tint.getRed()) / 2, (c.getGreen() + tint.getGreen()) / 2,
                        (c.getBlue() + tint.getBlue()) / 2, c.getAlpha());
            }

            @Override
            public String encode() {
                return "tint:" + tint.getRGB();
            }
        };
    }
}
