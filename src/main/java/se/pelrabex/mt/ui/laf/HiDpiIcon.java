/*
 * An icon that reads an image and its "@2x" sibling, and paints the sibling when the graphics
 * transform scales above 1, always at the base image's size. For icon: URLs, both the constructor
 * and the nested stream handler resolve the path to the classpath resource /icons/<path>. When
 * nothing can be read, they fall back to a transparent square whose side is parsed from the path.
 * The handler is reachable through the provider class or through the handler-packages system
 * property set by registerIconProtocol.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * Icon that paints the {@code @2x} variant of its image on scaled (HiDPI) screens. Also home of the {@code icon:}
 * URL scheme: {@code icon:<path>} is the resource {@code /icons/<path>}, or a blank placeholder image.
 */
public class HiDpiIcon implements Icon {

    private static final Logger LOG = Logger.getLogger(HiDpiIcon.class.getName());
    private static final String PROTOCOL = "icon";
    /**
     * Leading size segment of a path, optionally prefixed by "t" or "model/". Examples: "24/x.png"
     * gives 24, "t32/x.png" gives 32, and "model/48/x.png" gives 48.
     */
    private static final Pattern SIZE = Pattern.compile("^(?:t|model/)?(\\d+)/");

    /**
     * Null only when the constructor got a null URL; otherwise it holds the read image or the
     * placeholder.
     */
    private final BufferedImage image;
    private final BufferedImage image2x;
    /**
     * True when the base image could not be read, and also for a null URL.
     */
    private final boolean placeholder;

    public HiDpiIcon(URL url) {
        BufferedImage img = null;
        BufferedImage img2x = null;
        boolean blank = true;
        if(url != null) {
            // icon: URLs resolve straight to the classpath resource, without opening a connection
            // through the handler; other schemes are read as given.
            URL base = PROTOCOL.equals(url.getProtocol()) ? resource(url.getPath()) : url;
            if(base != null) {
                img = read(base);
                // A missing 2x variant leaves null, and the base image is then used at every
                // scale.
                img2x = read(variant2x(base));
            }
            // The placeholder flag depends only on the base image; a 2x variant on its own is not
            // enough.
            blank = img == null;
            if(img == null) {
                img = placeholder(url.getPath());
            }
        }
        placeholder = blank;
        image = img;
        image2x = img2x;
    }

    /** True when no image was found: the icon is blank. */
    public boolean isPlaceholder() {
        return placeholder;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if(image == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        // For example, 150% or 200% display scaling gives scaleX 1.5 or 2.
        boolean scaled = g2.getTransform().getScaleX() > 1.0;
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // Drawing at base dimensions squeezes the 2x image into the same logical area, so scaled
        // screens get its extra device pixels.
        g2.drawImage(scaled && image2x != null ? image2x : image, x, y, getIconWidth(), getIconHeight(), null);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return image == null ? 0 : image.getWidth();
    }

    @Override
    public int getIconHeight() {
        return image == null ? 0 : image.getHeight();
    }

    /**
     * Makes {@code icon:} URLs work even where the JDK's service lookup of {@link IconHandlerProvider} is bypassed
     * (a URLStreamHandlerFactory that consults {@code java.protocol.handler.pkgs}).
     */
    public static void registerIconProtocol() {
        // java.protocol.handler.pkgs holds a '|'-separated list of package prefixes; existing
        // entries are kept and this one is appended once.
        String pkg = HiDpiIcon.class.getPackageName() + ".protocol";
        String pkgs = System.getProperty("java.protocol.handler.pkgs");
        if(pkgs == null || pkgs.isEmpty()) {
            System.setProperty("java.protocol.handler.pkgs", pkg);
        } else if(!pkgs.contains(pkg)) {
            System.setProperty("java.protocol.handler.pkgs", pkgs + "|" + pkg);
        }
    }

    private static URL resource(String path) {
        return HiDpiIcon.class.getResource("/icons/" + path);
    }

    private static URL variant2x(URL url) {
        String s = url.toExternalForm();
        int dot = s.lastIndexOf('.');
        try {
            return new URL(dot > s.lastIndexOf('/') ? s.substring(0, dot) + "@2x" + s.substring(dot) : s + "@2x");
        } catch(IOException ex) {
            return null;
        }
    }

    /**
     * I/O failures give null, and ImageIO.read also returns null when no reader understands the
     * data, so callers see a single "no image" value.
     */
    private static BufferedImage read(URL url) {
        if(url == null) {
            return null;
        }
        try(InputStream in = url.openStream()) {
            return ImageIO.read(in);
        } catch(IOException ex) {
            return null;
        }
    }

    /**
     * Example: "24/x.png" gives a 24x24 fully transparent ARGB image; a null or non-matching path
     * gives 16x16.
     */
    private static BufferedImage placeholder(String path) {
        Matcher m = SIZE.matcher(path == null ? "" : path);
        int size = m.find() ? Integer.parseInt(m.group(1)) : 16;
        return new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Encodes the placeholder as PNG bytes so the handler can serve it like a real image resource.
     */
    private static byte[] placeholderPng(String path) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(placeholder(path), "png", out);
            return out.toByteArray();
        } catch(IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Stream handler of the {@code icon:} scheme. */
    public static class IconHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            // An existing resource is served by the resource URL's own connection.
            URL res = resource(url.getPath());
            if(res != null) {
                return res.openConnection();
            }
            LOG.log(Level.FINE, "No icon resource for {0}, using a placeholder", url);
            // The bytes are built once per connection; each getInputStream call returns a fresh
            // stream over them.
            byte[] png = placeholderPng(url.getPath());
            return new URLConnection(url) {
                @Override
                public void connect() {
                    // No I/O is needed, so connecting only marks the connection as connected.
                    connected = true;
                }

                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(png);
                }

                @Override
                public String getContentType() {
                    return "image/png";
                }

                @Override
                public int getContentLength() {
                    return png.length;
                }
            };
        }
    }

    /** Registered in META-INF/services/java.net.spi.URLStreamHandlerProvider. */
    public static class IconHandlerProvider extends URLStreamHandlerProvider {

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            // Returning null for other protocols leaves them to the JDK's other handler lookups.
            return PROTOCOL.equals(protocol) ? new IconHandler() : null;
        }
    }
}
