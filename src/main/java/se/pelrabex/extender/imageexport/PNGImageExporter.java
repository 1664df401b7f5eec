/*
 * Renders the model into an in-memory RGB image of the requested size, fills it white first, and
 * writes it to the stream as PNG; the painter gets an antialiased graphics context.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.imageexport.ModelImageExporter;

/**
 * Exports a rendered model as PNG (through ImageIO), on white.
 */
public class PNGImageExporter implements ModelImageExporter {

    @Override
    public String getName() {
        return "PNG";
    }

    @Override
    public String getExtension() {
        return "png";
    }

    @Override
    public void export(Dimension size, Consumer<Graphics2D> painter, OutputStream out) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so areas the painter leaves untouched would be black
        // without the white fill below.
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size.width, size.height);
        painter.accept(g);
        // Disposed before encoding; the image keeps what was painted.
        g.dispose();
        ImageIO.write(image, "png", out);
    }
}
