/*
 * Checked exception that keeps both version strings; the message is built from them and the
 * getters return them unchanged.
 */
package se.pelrabex.extensions.store.connection;

/**
 * Client and server versions are incompatible.
 */
public class VersionException extends Exception {

    private final String clientVersion;
    private final String serverVersion;

    public VersionException(String clientVersion, String serverVersion) {
        // String concatenation gives "Client version X is incompatible with server version Y"; a
        // null argument appears as "null".
        super("Client version " + clientVersion + " is incompatible with server version " + serverVersion);
        this.clientVersion = clientVersion;
        this.serverVersion = serverVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getServerVersion() {
        return serverVersion;
    }
}
