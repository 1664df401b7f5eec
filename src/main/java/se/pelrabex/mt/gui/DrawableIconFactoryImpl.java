package se.pelrabex.mt.gui;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.drawable.Drawable;

/**
 * System-bundle activator registering the icon factory (under this class's
 * name) that renders drawables as icons, e.g. for palettes and trees.
 */
public class DrawableIconFactoryImpl implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(DrawableIconFactoryImpl.class.getName(), this, null);
    }

    @Override
    public void stop(BundleContext context) {
    }

    /** The drawable's parts (fill and stroke) scaled into a square icon. */
    public Icon createIcon(Drawable drawable, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle bounds = new Rectangle(1, 1, size - 2, size - 2);
        for (int i = 0; i < drawable.getShapeCount(bounds); i++) {
            Paint fill = drawable.getPaint(Drawable.PaintMode.FILL, i, bounds);
            if (fill != null) {
                g.setPaint(fill);
                g.fill(drawable.getShape(i, bounds));
            }
            Paint stroke = drawable.getPaint(Drawable.PaintMode.STROKE, i, bounds);
            if (stroke != null) {
                Stroke s = drawable.getStroke(i);
                g.setStroke(s != null ? s : new BasicStroke(1f));
                g.setPaint(stroke);
                g.draw(drawable.getShape(i, bounds));
            }
        }
        g.dispose();
        return new ImageIcon(image);
    }
}
