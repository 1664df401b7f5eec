/*
 * Returns the text rendering hints the desktop reports under the 'awt.font.desktophints' property;
 * when the toolkit gives none, it returns a new map that only turns on text antialiasing.
 */
package se.pelrabex.mt.tools.graphics;

import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Map;

public final class MTRenderingHints {

    private MTRenderingHints() {
    }

    public static Map<?, ?> getDesktopRenderingHints() {
        Map<?, ?> hints = (Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if(hints != null) {
            return hints;
        }
        Map<RenderingHints.Key, Object> fallback = new HashMap<>();
        fallback.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return fallback;
    }
}
