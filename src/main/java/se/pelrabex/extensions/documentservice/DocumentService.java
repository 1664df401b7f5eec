/*
 * Supplies a document hierarchy on request, and building it may throw any exception.
 */
package se.pelrabex.extensions.documentservice;

public interface DocumentService {

    DocumentHierarchy createHierarchy() throws Exception;
}
