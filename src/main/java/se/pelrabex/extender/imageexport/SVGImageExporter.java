/*
 * Gives the vector exporter base FreeHEP's SVG graphics, writing to the given stream at the given
 * size; the base names the format SVG, with extension svg.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.svg.SVGGraphics2D;

/**
 * Exports a rendered model as SVG (through FreeHEP).
 */
public class SVGImageExporter extends VectorImageExporter {

    public SVGImageExporter() {
        super("SVG");
    }

    @Override
    AbstractVectorGraphicsIO graphics(OutputStream out, Dimension size) {
        return new SVGGraphics2D(out, size);
    }
}
