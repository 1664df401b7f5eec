package se.pelrabex.store.session;

import java.io.IOException;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.Server;

/**
 * Session to a repository server. Logging in is not implemented yet: {@link #open()} fails.
 */
public class ServerConnection implements MTServerConnection {

    private final Server server;
    private final LocalMessageService messageService = new LocalMessageService();

    public ServerConnection(Server server) {
        this.server = new Server(server);
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public void setUsername(String username) {
        server.setUsername(username);
    }

    @Override
    public void setPassword(String password) {
        server.setPassword(password);
    }

    @Override
    public void open() throws IOException {
        throw new IOException("Connecting to server " + server.getHostname() + ":" + server.getHttpPort() + " is not supported yet");
    }

    @Override
    public void close() {
        messageService.setOpen(false);
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public MessageService getMessageService() {
        return messageService;
    }
}
