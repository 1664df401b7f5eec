/*
 * Holds the format name and reports it as the display name and, lowercased, as the file extension
 * (SVG gives svg); subclasses only supply the graphics object for their format.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.OutputStream;
import java.util.function.Consumer;

import org.freehep.graphicsio.AbstractVectorGraphicsIO;

import se.pelrabex.extensions.imageexport.ModelImageExporter;

/**
 * Base of the FreeHEP exporters: the painter paints on the format's vector graphics.
 */
abstract class VectorImageExporter implements ModelImageExporter {

    private final String name;

    VectorImageExporter(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getExtension() {
        return name.toLowerCase();
    }

    abstract AbstractVectorGraphicsIO graphics(OutputStream out, Dimension size);

    @Override
    public void export(Dimension size, Consumer<Graphics2D> painter, OutputStream out) {
        // The painter must draw between startExport and endExport, which frame the output written
        // to the stream.
        AbstractVectorGraphicsIO g = graphics(out, size);
        g.startExport();
        painter.accept(g);
        g.endExport();
    }
}
