package se.pelrabex.extensions.documentservice;

public interface DocumentHierarchy {
}
