/*
 * Loads images for UI use and never returns null, so callers can always draw the result.
 */
package se.pelrabex.mt.tools.graphics;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class GraphicsUtil {

    private static final Logger LOG = Logger.getLogger(GraphicsUtil.class.getName());

    private GraphicsUtil() {
    }

    /** Reads the image completely; a missing or unreadable image gives a 1x1 transparent image. */
    public static Image getLoadedImage(URL url) {
        if(url != null) {
            try {
                BufferedImage img = ImageIO.read(url);
                // ImageIO.read returns null when no installed reader recognises the data; that
                // case falls through to the placeholder like a failed read, but nothing is logged.
                if(img != null) {
                    return img;
                }
            } catch(IOException ex) {
                LOG.log(Level.WARNING, "Cannot load image " + url, ex);
            }
        }
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }
}
