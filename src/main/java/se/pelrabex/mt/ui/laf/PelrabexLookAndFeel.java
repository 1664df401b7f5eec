/*
 * A non-instantiable holder for static look-and-feel helpers; currently one that renders any icon
 * into a greyed-out image icon.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Application look and feel helpers. */
public class PelrabexLookAndFeel {

    private PelrabexLookAndFeel() {
    }

    /** A greyed-out copy of the icon. */
    public static Icon createDisabledIcon(Icon icon) {
        // BufferedImage rejects zero sizes, so an icon reporting 0x0, such as a HiDpiIcon built
        // from a null URL, yields a 1x1 image.
        int w = Math.max(1, icon.getIconWidth());
        int h = Math.max(1, icon.getIconHeight());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // The component argument is null; HiDpiIcon and UIBarsLoadIcon do not read it when
        // painting.
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return new ImageIcon(GrayFilter.createDisabledImage(img));
    }
}
