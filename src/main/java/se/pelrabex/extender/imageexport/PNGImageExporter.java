package se.pelrabex.extender.imageexport;

import se.pelrabex.extensions.imageexport.ModelImageExporter;

/**
 * Exports a rendered model as PNG.
 */
public class PNGImageExporter implements ModelImageExporter {
}
