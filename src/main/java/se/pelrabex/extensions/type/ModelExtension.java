/*
 * Supplies a collection of model types; CoreModels is registered under this interface.
 */
package se.pelrabex.extensions.type;

import java.util.Collection;

public interface ModelExtension {

    Collection<ModelType> getModelTypes();
}
