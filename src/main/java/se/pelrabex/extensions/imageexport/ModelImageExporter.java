package se.pelrabex.extensions.imageexport;

public interface ModelImageExporter {
}
