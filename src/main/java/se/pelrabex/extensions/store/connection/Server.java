/*
 * Mutable settings bean for one configured server; the copy constructor duplicates every field,
 * uuid included, so a copy keeps the same identity while being edited separately.
 */
package se.pelrabex.extensions.store.connection;

import java.util.UUID;

/**
 * Stored settings of one configured server: name, host, HTTP port, SSL, uuid, credentials.
 */
public class Server {

    /**
     * Each new instance gets a fresh random uuid; setUuid or the copy constructor replace it.
     */
    private UUID uuid = UUID.randomUUID();
    private String name;
    private String hostname;
    /**
     * The port is 80 until setHttpPort changes it; ssl starts false.
     */
    private int httpPort = 80;
    private boolean ssl;
    private String username;
    private String password;

    public Server() {
    }

    public Server(Server other) {
        uuid = other.uuid;
        name = other.name;
        hostname = other.hostname;
        httpPort = other.httpPort;
        ssl = other.ssl;
        username = other.username;
        password = other.password;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Falls back to the hostname when no name is set: name null and hostname "modelhost" returns
     * "modelhost"; both null returns null.
     */
    public String getName() {
        return name != null ? name : hostname;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
