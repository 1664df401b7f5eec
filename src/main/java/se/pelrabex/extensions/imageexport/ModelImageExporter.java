package se.pelrabex.extensions.imageexport;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

/** Writes a picture of a model in one image format. */
public interface ModelImageExporter {

    /** The format's name, e.g. "PNG". */
    String getName();

    /** The file name extension without the dot, e.g. "png". */
    String getExtension();

    /** Writes a picture of the given size that the painter paints (with its origin at the picture's top left). */
    void export(Dimension size, Consumer<Graphics2D> painter, OutputStream out) throws IOException;
}
