/*
 * Stores each publish profile of the open repository as a JSON object holding type, title,
 * description and base64-encoded data, in a folder chosen per repository. findProfiles reads every
 * file in that folder, newProfile creates an unsaved profile with a random file name, and each
 * profile writes or deletes its own file. The folder is worked out again on every call, so
 * switching repositories switches the set of profiles.
 */
package se.pelrabex.extender.publish.profile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;

/**
 * Publish profiles kept with the current repository: one JSON file per profile in the repository's
 * settings folder (local repositories) or in a per-repository folder under the roaming app data.
 */
public class RepositoryPublishProfileLocatorServiceImpl implements PublishProfileLocatorService {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public String getName() {
        return "Repository";
    }

    @Override
    public Collection<PublishProfile> findProfiles() throws IOException {
        List<PublishProfile> result = new ArrayList<>();
        // With no repository open, or before the folder has been created, the listing is skipped
        // or yields null and the result is empty rather than an error.
        File dir = directory();
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File file : files) {
                ObjectNode node = (ObjectNode) JSON.readTree(file);
                // An absent or null description stays null; data is decoded from the base64 text
                // that Jackson writes for byte arrays.
                result.add(new RepositoryProfile(file, node.path("type").asText(), node.path("title").asText(),
                        node.hasNonNull("description") ? node.get("description").asText() : null,
                        node.path("data").binaryValue()));
            }
        }
        return result;
    }

    /** A new profile of the current repository, stored on its first save. */
    public static MutablePublishProfile newProfile(String type, String title, String description, byte[] data) throws IOException {
        File dir = directory();
        if (dir == null) {
            throw new IOException("No repository is open");
        }
        // A random UUID names the file, so new profiles do not overwrite each other; nothing is
        // written until save.
        return new RepositoryProfile(new File(dir, UUID.randomUUID() + ".json"), type, title, description, data);
    }

    /**
     * Returns null only when no repository is open; a failing connection lookup is rethrown as
     * IOException, so callers handle one exception type.
     */
    private static File directory() throws IOException {
        MTStore store = ExtensionFramework.getStore();
        MTRepository repository = store.getCurrentRepository();
        if (repository == null) {
            return null;
        }
        MTConnection connection;
        try {
            connection = store.getConnection();
        } catch (Exception ex) {
            throw new IOException("No connection to the current repository", ex);
        }
        // Local repositories keep profiles inside their own settings folder; others get a folder
        // under the roaming app-data path, keyed by repository ID so that repositories do not
        // share profiles.
        if (connection instanceof MTLocalRepositoryConnection) {
            return new File(((MTLocalRepositoryConnection) connection).getSettingsDirectory(), "publish-profiles");
        }
        return new File(System.getProperty("2c8.appdata.roaming"), "publish-profiles/" + repository.getID());
    }

    /** A profile stored as one JSON file of the repository's profile folder. */
    private static final class RepositoryProfile implements MutablePublishProfile {

        /**
         * The profile's identity: save overwrites this file and remove deletes it.
         */
        private final File file;
        private final String type;
        /**
         * Title, description and data change only in memory until save is called.
         */
        private String title;
        private String description;
        private byte[] data;

        RepositoryProfile(File file, String type, String title, String description, byte[] data) {
            this.file = file;
            this.type = type;
            this.title = title;
            this.description = description;
            this.data = data;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public byte[] getProfileData() {
            return data;
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public void setProfileData(byte[] data) {
            this.data = data;
        }

        @Override
        public void save() throws IOException {
            ObjectNode node = JSON.createObjectNode();
            node.put("type", type).put("title", title).put("description", description).put("data", data);
            // Creates the profile folder on the first save.
            file.getParentFile().mkdirs();
            // Writes the whole object, replacing the file's earlier contents.
            JSON.writeValue(file, node);
        }

        @Override
        public void remove() throws IOException {
            // Removing a profile that was never saved is not an error.
            Files.deleteIfExists(file.toPath());
        }
    }
}
