/*
 * Gives the vector exporter base FreeHEP's EPS graphics, writing to the given stream at the given
 * size; the base names the format EPS, with extension eps.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.ps.EPSGraphics2D;

/**
 * Exports a rendered model as EPS (through FreeHEP).
 */
public class EPSImageExporter extends VectorImageExporter {

    public EPSImageExporter() {
        super("EPS");
    }

    @Override
    AbstractVectorGraphicsIO graphics(OutputStream out, Dimension size) {
        return new EPSGraphics2D(out, size);
    }
}
