/*
 * Hands out connection objects for local repositories, servers and server repositories, doing no
 * network or file work beyond one folder check.
 */
package se.pelrabex.store.session;

import java.io.File;
import java.io.IOException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.ui.Shell;

/**
 * Creates connections to local repositories, servers and server repositories.
 */
public class ConnectionFactory implements MTConnectionFactory {

    @Override
    public MTLocalRepositoryConnection connectToLocalRepository(Shell shell, File directory) throws IOException {
        // Only checks that the path is an existing folder; the folder's contents are not examined
        // here.
        if (!directory.isDirectory()) {
            throw new IOException("Not a repository folder: " + directory);
        }
        return new LocalRepositoryConnection(directory);
    }

    @Override
    public MTServerConnection connectToServer(Server server) {
        return new ServerConnection(server);
    }

    @Override
    public MTServerRepositoryConnection connectToServerRepository(MTRepository repository) {
        // The repository must be a Remote.Repository, such as ServerConnection's lookups return,
        // or the cast throws ClassCastException. Its own server field supplies the connection.
        Remote.Repository r = (Remote.Repository) repository;
        return new ServerRepositoryConnection(r.server, r);
    }
}
