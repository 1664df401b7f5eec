/*
 * Holds a repository and a connection opened on one of its workspaces by connectToRepository,
 * which must run before getUsers; dispose closes the connection. importDraft rebuilds a draft in
 * the store's current workspace as a new model with new symbols and the draft's edges, then asks
 * the server to import it with three role holders. rejectDraft only sends the server a rejection
 * message, and getAllowedModelTypes finds the model types able to hold a draft's symbols.
 */
package se.pelrabex.mt.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Imports a draft into a workspace of a server repository, or rejects it.
 */
class DraftImporter {

    private MTRepository repository;
    private MTRepositoryConnection connection;

    /**
     * The workspace is set on the connection before the connection is opened.
     */
    void connectToRepository(MTRepository repository, MTWorkspaceHeader workspace) throws Exception {
        this.repository = repository;
        connection = ExtensionFramework.getService(MTConnectionFactory.class).connectToServerRepository(repository);
        connection.setWorkspaceID(workspace.getID());
        connection.open();
    }

    /** The model types whose symbol types include all of the draft type's. */
    Collection<ModelType> getAllowedModelTypes(String draftType) {
        List<ModelType> all = new ArrayList<>();
        ExtensionFramework.getServices(ModelExtension.class).forEach(e -> all.addAll(e.getModelTypes()));
        // needed is the symbol types of the draft type's family; an unknown draft type gives an
        // empty set, so every model type qualifies.
        Collection<SymbolType> needed = all.stream().filter(t -> t.getID().equals(draftType)).findFirst()
                .map(t -> t.getFamily().getSymbolTypes()).orElse(List.of());
        return all.stream().filter(t -> t.getFamily().getSymbolTypes().containsAll(needed)).toList();
    }

    Collection<MTUserHeader> getUsers() {
        List<MTUserHeader> result = new ArrayList<>();
        repository.findUserHeaders().forEach(result::add);
        return result;
    }

    /**
     * Makes the draft a model of the open workspace with new symbols of its titles, then records it on the server with
     * its roles; if another user handled the draft meanwhile, the model is removed again.
     */
    void importDraft(Draft draft, String code, ModelType type, String title,
            MTUserHeader maintainer, MTUserHeader reviewer, MTUserHeader approver) throws MTRemoteChangeException {
        MTStore store = ExtensionFramework.getStore();
        MTWorkspace workspace = store.getCurrentWorkspace();
        MTCompleteModel model = workspace.createModel(type, title);
        List<MTCompleteVertex> vertices = new ArrayList<>();
        for (Draft.Part part : draft.getParts()) {
            // Each part gets a newly created symbol keyed by a random UUID string, even when
            // titles repeat.
            MTCompleteSymbol symbol = workspace.createSymbol(part.variant(), UUID.randomUUID().toString());
            symbol.setTitle(part.title());
            symbol.save();
            vertices.add(model.addVertex(symbol, part.variant(), part.bounds()));
        }
        for (Draft.Link link : draft.getLinks()) {
            // vertices follows part order, so the draft's Link indexes map straight onto the new
            // vertices.
            model.addEdge(link.type(), vertices.get(link.from()), vertices.get(link.to()), List.of());
        }
        try {
            store.getServer().importDraft(draft.getId(), repository, model.getID(), maintainer, reviewer, approver);
        } catch (MTRemoteChangeException ex) {
            // When the server reports a remote change, the model just built is taken out of the
            // workspace before the exception is rethrown.
            workspace.removeModel(model);
            throw ex;
        }
    }

    void rejectDraft(Draft draft, String message) throws MTRemoteChangeException {
        ExtensionFramework.getStore().getServer().rejectDraft(draft.getId(), message);
    }

    void dispose() throws Exception {
        // Checking for an open connection lets dispose be called more than once, or before any
        // connect.
        if (connection != null && connection.isOpen()) {
            connection.close();
        }
        connection = null;
    }
}
