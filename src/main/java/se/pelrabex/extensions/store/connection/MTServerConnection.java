/*
 * Session to one server; the credential setters sit beside open, which declares five checked
 * exceptions, among them VersionException, DisabledUserException and MessageServiceException.
 */
package se.pelrabex.extensions.store.connection;

import java.io.IOException;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.mt.server.ServiceConnectException;

/**
 * Authenticated session to one server with its push-message channel.
 */
public interface MTServerConnection extends MTConnection {

    Server getServer();

    void setUsername(String username);

    void setPassword(String password);

    void open() throws IOException, VersionException, DisabledUserException, MessageServiceException, ServiceConnectException;

    void close();

    MessageService getMessageService();
}
