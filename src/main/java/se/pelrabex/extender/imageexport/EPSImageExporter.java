package se.pelrabex.extender.imageexport;

import se.pelrabex.extensions.imageexport.ModelImageExporter;

/**
 * Exports a rendered model as EPS.
 */
public class EPSImageExporter implements ModelImageExporter {
}
