package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.LinkedHashSet;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.event.MTLanguageListener;

/**
 * Central client-side store (local or server): current repository/workspace/user/language(s), server API,
 * data-source connection, model and symbol sub-stores, edit queue, remote service proxies.
 */
public interface MTStore {

    /** The open connection (repository or server); null if none. */
    MTConnection getConnection() throws Exception;

    /**
     * Attaches the store to an opened connection: a repository connection becomes the current repository,
     * a server connection the server; null detaches.
     */
    void setDataSourceConnection(MTConnection connection) throws Exception;

    boolean isRemote() throws Exception;

    MTServer getServer();

    <T> T service(Class<T> type);

    MTRepository getCurrentRepository();

    MTWorkspace getCurrentWorkspace();

    MTUser getCurrentUser();

    MTLanguage getCurrentLanguage();

    void setCurrentLanguage(MTLanguage language);

    Collection<MTLanguage> getCurrentLanguages();

    void addLanguageListener(MTLanguageListener listener);

    void removeLanguageListener(MTLanguageListener listener);

    MTModelStore getModelStore();

    MTSymbolStore getSymbolStore();

    void queueEdits(LinkedHashSet<MTEdit> edits);
}
