/*
 * Operations on the store's current workspace: listing model headers, creating and removing
 * models, creating symbols from a variant and uuid, and creating queries.
 */
package se.pelrabex.extensions.store;

import java.util.List;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Current workspace of the store: models, symbols, queries.
 */
public interface MTWorkspace extends MTWorkspaceHeader {

    List<MTModelHeader> findModelHeaders();

    MTCompleteModel createModel(ModelType type, String title);

    void removeModel(MTModelHeader model);

    MTCompleteSymbol createSymbol(SymbolVariant variant, String uuid);

    /**
     * Only this member declares a checked Exception, so callers must handle it.
     */
    MTQuery createQuery() throws Exception;
}
