/*
 * Creates the three kinds of connection object; the returned connections declare their own open
 * and close methods.
 */
package se.pelrabex.extensions.store.connection;

import java.io.File;
import java.io.IOException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.ui.Shell;

/**
 * Creates connection objects: local folders, servers, server repositories.
 */
public interface MTConnectionFactory {

    /**
     * Only the local variant takes a UI Shell and declares IOException.
     */
    MTLocalRepositoryConnection connectToLocalRepository(Shell shell, File directory) throws IOException;

    MTServerConnection connectToServer(Server server);

    MTServerRepositoryConnection connectToServerRepository(MTRepository repository);
}
