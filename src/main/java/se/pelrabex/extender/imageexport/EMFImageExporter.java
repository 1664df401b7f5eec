/*
 * Gives the vector exporter base FreeHEP's EMF graphics, writing to the given stream at the given
 * size; the base names the format EMF, with extension emf.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * Exports a rendered model as EMF (through FreeHEP).
 */
public class EMFImageExporter extends VectorImageExporter {

    public EMFImageExporter() {
        super("EMF");
    }

    @Override
    AbstractVectorGraphicsIO graphics(OutputStream out, Dimension size) {
        return new EMFGraphics2D(out, size);
    }
}
