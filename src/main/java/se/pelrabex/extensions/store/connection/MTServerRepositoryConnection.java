package se.pelrabex.extensions.store.connection;

import java.io.IOException;
import se.pelrabex.extensions.store.MTDirectory;

/**
 * Repository on a server: owner, admin lock, async cloning status/progress, rename/move/template flag.
 */
public interface MTServerRepositoryConnection extends MTRepositoryConnection {

    String getOwner();

    boolean isLocked();

    void renameTo(String name);

    void move(MTDirectory directory);

    void setTemplate(boolean template) throws IOException;

    void setStatus(String status);

    void setProgress(Double progress);

    MTServerConnection getServerConnection() throws Exception;
}
