package se.pelrabex.extender.imageexport;

import se.pelrabex.extensions.imageexport.ModelImageExporter;

/**
 * Exports a rendered model as SVG.
 */
public class SVGImageExporter implements ModelImageExporter {
}
