package se.pelrabex.extender.imageexport;

import se.pelrabex.extensions.imageexport.ModelImageExporter;

/**
 * Exports a rendered model as EMF.
 */
public class EMFImageExporter implements ModelImageExporter {
}
