/*
 * Holds the settings for one periodic publish run, filled by Jackson from JSON through the
 * annotated constructor, and turns them into either a command-line argument array or a parameter
 * map. The constructor throws NullPointerException when a required value is absent, and it
 * requires at least one of target and uploadProfile. Two nested deserializers read ssl strictly
 * and notifications leniently, each as case-insensitive "true"/"false" text. Both output methods
 * emit the upload profile when one is set and fall back to the target otherwise.
 */
package galvovan.cli;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class PeriodicPublishConfiguration {

    private final String repository;
    private final String workspace;
    private final String host;
    private final int port;
    private final boolean ssl;
    private final String user;
    private final String password;
    private final String profile;
    private final String target;
    private final String uploadProfile;
    private final boolean notifications;

    /**
     * Reads the current token's text case-insensitively, so "TRUE" and "False" are accepted; null
     * text or any other text raises JsonMappingException, which makes ssl strict.
     */
    public static class BooleanDeserializer extends JsonDeserializer<Boolean> {

        @Override
        public Boolean deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
            if(p.getText() == null) {
                throw new JsonMappingException(p, "Supplied value is null");
            }
            if(p.getText().toLowerCase().equals("true")) {
                return Boolean.valueOf(true);
            } else if(p.getText().toLowerCase().equals("false")) {
                return Boolean.valueOf(false);
            } else {
                throw new JsonMappingException(p, "'" + p.getText() + "' is not case-ignoring equal to 'false' or 'true'.");
            }
        }
    }

    /**
     * Same parsing as BooleanDeserializer, except that null text yields false instead of an error.
     */
    public static class OptionalBooleanDeserializer extends JsonDeserializer<Boolean> {

        @Override
        public Boolean deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
            if(p.getText() == null) {
                return Boolean.valueOf(false);
            } else if(p.getText().toLowerCase().equals("true")) {
                return Boolean.valueOf(true);
            } else if(p.getText().toLowerCase().equals("false")) {
                return Boolean.valueOf(false);
            } else {
                throw new JsonMappingException(p, "'" + p.getText() + "' is not case-ignoring equal to 'false' or 'true'.");
            }
        }
    }

    /**
     * Jackson passes null for every property missing from the JSON. That is why port is an
     * Integer: its absence can be detected and rejected below instead of silently becoming 0.
     */
    @JsonCreator
    PeriodicPublishConfiguration(@JsonProperty("repository") final String repository,
            @JsonProperty("workspace") final String workspace,
            @JsonProperty("host") final String host,
            @JsonProperty("port") final Integer port,
            @JsonProperty("ssl") @JsonDeserialize(using = BooleanDeserializer.class) final Boolean ssl,
            @JsonProperty("user") final String user,
            @JsonProperty("password") final String password,
            @JsonProperty("profile") final String profile,
            @JsonProperty("target") final String target,
            @JsonProperty("uploadProfile") final String uploadProfile,
            @JsonProperty("notifications") @JsonDeserialize(using = OptionalBooleanDeserializer.class) final Boolean notifications) {
        Objects.requireNonNull(repository);
        Objects.requireNonNull(workspace);
        Objects.requireNonNull(host);
        Objects.requireNonNull(port);
        Objects.requireNonNull(ssl);
        Objects.requireNonNull(user);
        Objects.requireNonNull(password);
        Objects.requireNonNull(profile);
        // Either field alone is enough. When both are set, uploadProfile takes precedence in
        // asCLIArguments and asParameterMap.
        if(target == null && uploadProfile == null) {
            throw new NullPointerException();
        }
        this.repository = repository;
        this.workspace = workspace;
        this.host = host;
        this.port = port.intValue();
        this.ssl = ssl.booleanValue();
        this.user = user;
        this.password = password;
        this.profile = profile;
        this.target = target;
        this.uploadProfile = uploadProfile;
        // Null and true both give true; only an explicit false disables notifications. A JSON
        // object with no "notifications" key therefore leaves them on.
        this.notifications = !Boolean.FALSE.equals(notifications);
    }

    public String getRepository() {
        return repository;
    }

    public String getWorkspace() {
        return workspace;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getProfile() {
        return profile;
    }

    public String getTarget() {
        return target;
    }

    public String getUploadProfile() {
        return uploadProfile;
    }

    public boolean isNotifications() {
        return notifications;
    }

    /**
     * Returns flag/value pairs in a fixed order; "--remote" and "--export" are bare flags with no
     * value. The last pair depends on the upload profile: with uploadProfile "nightly" it is
     * "--upload-profile", "nightly", and with no upload profile it is "--output" followed by the
     * target. Port 8443 becomes "8443". The notifications setting is not part of the array.
     */
    public String[] asCLIArguments() {
        return new String[]{
            "--repository", repository,
            "--remote",
            "--username", user,
            "--password", password,
            "--host", host,
            "--web-port", Integer.toString(port),
            "--ssl", Boolean.toString(ssl),
            "--workspace", workspace,
            "--publish-profile", profile,
            "--export",
            uploadProfile == null ? "--output" : "--upload-profile", uploadProfile == null ? target : uploadProfile
        };
    }

    /**
     * Uses the same names as asCLIArguments without the leading dashes. The bare flags "remote"
     * and "export" map to null values, which HashMap accepts. Exactly one of "output" and
     * "upload-profile" is present. Unlike the CLI array, the map also carries "notifications".
     */
    public Map<String, String> asParameterMap() {
        final Map<String, String> result = new HashMap<>();
        result.put("repository", repository);
        result.put("remote", null);
        result.put("username", user);
        result.put("password", password);
        result.put("host", host);
        result.put("web-port", Integer.toString(port));
        result.put("ssl", Boolean.toString(ssl));
        result.put("workspace", workspace);
        result.put("publish-profile", profile);
        result.put("export", null);
        if(uploadProfile == null) {
            result.put("output", target);
        } else {
            result.put("upload-profile", uploadProfile);
        }
        result.put("notifications", Boolean.toString(notifications));
        return result;
    }
}
