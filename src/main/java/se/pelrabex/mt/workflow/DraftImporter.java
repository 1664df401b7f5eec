package se.pelrabex.mt.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.type.ModelType;

/**
 * Imports a draft into a repository workspace on the server, or rejects it.
 */
class DraftImporter {

    private MTRepository repository;
    private MTRepositoryConnection connection;

    DraftImporter() {
    }

    void connectToRepository(MTRepository repository, MTWorkspaceHeader workspace) throws Exception {
        this.repository = repository;
        connection = ExtensionFramework.getService(MTConnectionFactory.class).connectToServerRepository(repository);
        connection.setWorkspaceID(workspace.getID());
        connection.open();
    }

    /** The model types the repository offers, the draft's own type first. */
    Collection<ModelType> getAllowedModelTypes(String draftType) {
        List<ModelType> result = new ArrayList<>(ExtensionFramework.getServices(ModelType.class));
        result.sort((a, b) -> Boolean.compare(!a.getID().equals(draftType), !b.getID().equals(draftType)));
        return result;
    }

    Collection<MTUserHeader> getUsers() {
        List<MTUserHeader> result = new ArrayList<>();
        repository.findUserHeaders().forEach(result::add);
        return result;
    }

    /**
     * Creates the model in the opened workspace with the draft's symbols and
     * boxes. Maintainer, reviewer and approver cannot be stored by the client
     * store yet.
     */
    void importDraft(Draft draft, String code, ModelType type, String title,
            MTUserHeader maintainer, MTUserHeader reviewer, MTUserHeader approver) throws MTRemoteChangeException {
        MTCompleteModel model = ExtensionFramework.getStore().getCurrentWorkspace().createModel(type, title);
        for (MTCompleteVertex vertex : draft.getModel().getVertices()) {
            model.addVertex(vertex.getSymbol(), vertex.getVariant(), vertex.getBounds());
        }
    }

    /** Not supported by the client store yet. */
    void rejectDraft(Draft draft, String message) throws MTRemoteChangeException {
        throw new UnsupportedOperationException("Rejecting drafts is not supported by the store");
    }

    void dispose() throws Exception {
        if (connection != null && connection.isOpen()) {
            connection.close();
        }
        connection = null;
    }
}
