/*
 * Reads and writes the configured servers as a JSON array through Jackson, one object per Server
 * with uuid, name, hostname, httpPort, ssl and username. A single shared instance serializes file
 * access on its own monitor. After writing, saveServers notifies registered listeners with the
 * saved list.
 */
package se.pelrabex.mt.settings;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import se.pelrabex.extensions.store.connection.Server;

/**
 * The list of configured servers, kept in {@code <2c8.appdata.roaming>/settings/servers.json}
 * (passwords are not stored).
 */
public class ServerSettingsManager {

    private static final ServerSettingsManager INSTANCE = new ServerSettingsManager();
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final ObjectMapper mapper = new ObjectMapper();

    private ServerSettingsManager() {
    }

    public static ServerSettingsManager getInstance() {
        return INSTANCE;
    }

    private static File file() {
        // When the 2c8.appdata.roaming property is unset, File ignores the null parent, and the
        // path becomes relative to the working directory.
        return new File(new File(System.getProperty("2c8.appdata.roaming"), "settings"), "servers.json");
    }

    public synchronized List<Server> loadServers() throws IOException {
        List<Server> servers = new ArrayList<>();
        File f = file();
        // A missing file is not an error: it yields an empty list.
        if (!f.isFile()) {
            return servers;
        }
        for (Map<String, Object> m : mapper.readValue(f, new TypeReference<List<Map<String, Object>>>() {
        })) {
            Server s = new Server();
            s.setUuid(UUID.fromString((String) m.get("uuid")));
            s.setName((String) m.get("name"));
            s.setHostname((String) m.get("hostname"));
            // Jackson may return httpPort as any Number type, so it is narrowed to int; ssl counts
            // as true only when stored as the boolean true.
            s.setHttpPort(((Number) m.get("httpPort")).intValue());
            s.setSsl(Boolean.TRUE.equals(m.get("ssl")));
            s.setUsername((String) m.get("username"));
            servers.add(s);
        }
        return servers;
    }

    /**
     * Saves the list and fires "serversSaved".
     */
    public void saveServers(List<Server> servers) throws IOException {
        synchronized (this) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Server s : servers) {
                // LinkedHashMap keeps the keys in this order in the written file.
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("uuid", s.getUuid().toString());
                m.put("name", s.getName());
                m.put("hostname", s.getHostname());
                m.put("httpPort", s.getHttpPort());
                m.put("ssl", s.isSsl());
                m.put("username", s.getUsername());
                list.add(m);
            }
            File f = file();
            // Creates the settings folder on the first save; if that fails, the write below fails
            // with an IOException.
            f.getParentFile().mkdirs();
            mapper.writerWithDefaultPrettyPrinter().writeValue(f, list);
        }
        // The event fires after the lock is released, so listeners do not hold it. A null old
        // value makes it fire on every save.
        support.firePropertyChange("serversSaved", null, servers);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }
}
