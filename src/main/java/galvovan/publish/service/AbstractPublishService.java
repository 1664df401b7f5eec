/*
 * Base for publish services of one profile type. It creates, imports, exports and copies profiles
 * whose data is a JSON settings object, checks a profile before publishing and runs the
 * publication. Every operation re-parses the settings from the profile's bytes through
 * settings(profile), so edits act on a fresh tree. Changes reach a profile only when the bytes are
 * written back, either into a new profile by copy or through the editor. publish resolves the
 * models from those settings, lets the subclass write into a temporary folder, hands the folder to
 * the upload service found for the upload profile and deletes the folder afterwards.
 */
package galvovan.publish.service;

import galvovan.language.Babel;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JComponent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorServiceImpl;
import se.pelrabex.extensions.publish.DefaultPublishService;
import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProgressListener;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolAttribute;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * What the web and report publications share: their profiles (kept in the repository, exported as .publishx
 * JSON files {type, title, description, settings}), the content (chosen models, start model, logo), validation
 * and the publication itself: the engine writes into a temporary folder that the upload service delivers.
 * A profile's data is its settings as JSON: models (ids; none = all), startModel (UUID), logo (PNG).
 */
public abstract class AbstractPublishService implements PublishService {

    /**
     * BUNDLE and JSON are package-wide and also used by ProfileEditor.
     */
    static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();
    static final ObjectMapper JSON = new ObjectMapper();

    /** The profile editor's content field, pointed at when the profile's models are gone. */
    enum Key implements ProfileEditorKey {
        CONTENT
    }

    /**
     * The profile type string. isCompatible, isImportCompatible and importProfile accept only
     * profiles or files carrying exactly this type.
     */
    private final String type;
    private final String name;
    private final String icon;
    private final int displayPreference;

    AbstractPublishService(String type, String name, String icon, int displayPreference) {
        this.type = type;
        this.name = name;
        this.icon = icon;
        this.displayPreference = displayPreference;
    }

    /** Writes the publication of the models into folder. */
    abstract void write(File folder, PublishProfile profile, ObjectNode settings, List<MTModelHeader> models,
            PublishProgressListener listener) throws Exception;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/" + icon));
    }

    @Override
    public int getDisplayPreference() {
        return displayPreference;
    }

    @Override
    public String getProfileType() {
        return type;
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        return type.equals(profile.getType());
    }

    @Override
    public boolean isCreatable() {
        return true;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public MutablePublishProfile createProfile(String title) throws IOException {
        // A new profile starts with an empty JSON object as its data, which means all models, no
        // start model and no logo.
        return RepositoryPublishProfileLocatorServiceImpl.newProfile(type, title, null, JSON.writeValueAsBytes(JSON.createObjectNode()));
    }

    @Override
    public void editProfile(Window owner, MutablePublishProfile profile, Runnable onSaved) throws IOException {
        editProfile(owner, profile, null, onSaved);
    }

    @Override
    public void editProfile(Window owner, MutablePublishProfile profile, ProfileEditorKey key, Runnable onSaved) throws IOException {
        // key == Key.CONTENT makes the editor focus the model list. onSaved runs only when the
        // user confirmed with Ok and the settings were stored.
        if (new ProfileEditor(owner, profile, settings(profile), key == Key.CONTENT).edit()) {
            onSaved.run();
        }
    }

    @Override
    public boolean isImportCompatible(File file) {
        try {
            // The file's top-level type field must equal this service's type; read or parse errors
            // give false.
            return type.equals(JSON.readTree(file).path("type").asText());
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public PublishProfile importProfile(File file) throws IOException {
        JsonNode node = JSON.readTree(file);
        String profileType = node.path("type").asText();
        if (!type.equals(profileType)) {
            throw new IncompatibleProfileException(type, profileType);
        }
        // A missing or null description becomes null, and the settings subtree is stored as the
        // profile's data bytes.
        return RepositoryPublishProfileLocatorServiceImpl.newProfile(type, node.path("title").asText(),
                node.hasNonNull("description") ? node.get("description").asText() : null,
                JSON.writeValueAsBytes(node.path("settings")));
    }

    @Override
    public void exportProfile(PublishProfile profile, File file) throws IOException {
        // A null description is written as JSON null. The file layout is the one importProfile
        // reads back.
        ObjectNode node = JSON.createObjectNode().put("type", type).put("title", profile.getTitle())
                .put("description", profile.getDescription());
        node.set("settings", settings(profile));
        JSON.writerWithDefaultPrettyPrinter().writeValue(file, node);
    }

    @Override
    public PublishProfile modifyContent(PublishProfile profile, MTNamedQuery query, MTModelHeader startModel) {
        try {
            ObjectNode settings = settings(profile);
            // putArray replaces any earlier models list with the IDs the query finds now.
            ArrayNode ids = settings.putArray("models");
            query.findModelIDs().forEach(ids::add);
            // With no start model the key is kept but set to JSON null.
            settings.put("startModel", startModel == null ? null : startModel.getUUID());
            // The given profile is left unchanged; the result is a new profile with the same title
            // and description.
            return copy(profile, settings);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public PublishProfile modifyLogo(PublishProfile profile, BufferedImage logo) {
        try {
            ObjectNode settings = settings(profile);
            // Jackson stores the PNG bytes as a binary node, which is serialized as Base64 text.
            settings.put("logo", png(logo));
            return copy(profile, settings);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private PublishProfile copy(PublishProfile profile, ObjectNode settings) throws IOException {
        return RepositoryPublishProfileLocatorServiceImpl.newProfile(type, profile.getTitle(), profile.getDescription(),
                JSON.writeValueAsBytes(settings));
    }

    /**
     * ImageIO.write throws IllegalArgumentException for a null image, which
     * ProfileEditor.chooseLogo catches when a file cannot be read as an image.
     */
    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static ObjectNode settings(PublishProfile profile) throws IOException {
        byte[] data = profile.getProfileData();
        // No data, zero bytes, or JSON that is not an object (such as an array) all yield a new
        // empty object, so callers can always put keys.
        JsonNode node = data == null || data.length == 0 ? null : JSON.readTree(data);
        return node instanceof ObjectNode ? (ObjectNode) node : JSON.createObjectNode();
    }

    /** The models a profile publishes, sorted by title with the start model first. */
    static List<MTModelHeader> models(ObjectNode settings) {
        Set<Long> ids = new HashSet<>();
        // Listed IDs that no longer match any model are dropped without notice; an empty or
        // missing list means every model.
        settings.path("models").forEach(id -> ids.add(id.asLong()));
        String start = settings.path("startModel").asText();
        return ExtensionFramework.getStore().getCurrentWorkspace().findModelHeaders().stream()
                .filter(model -> ids.isEmpty() || ids.contains(model.getID()))
                .sorted(Comparator.comparing((MTModelHeader model) -> !model.getUUID().equals(start))
                        .thenComparing(MTModelHeader::getTitle, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    /** A symbol's row in the publications: title, type and description. */
    public static String[] symbolRow(MTCompleteSymbol symbol) {
        // All non-empty attributes named description are joined with line breaks; a symbol without
        // one gets an empty string.
        String description = symbol.getAttributes(a -> "description".equals(a.getName()) && !a.isEmpty()).stream()
                .map(MTSymbolAttribute::getData).collect(Collectors.joining("\n"));
        return new String[]{symbol.getTitle(), symbol.getType().getName(), description};
    }

    static String xml(String text) {
        // & is replaced first so the entities produced by the later replacements are not escaped
        // again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". null becomes an empty string.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The symbols of a model, sorted by title. */
    static List<MTCompleteSymbol> symbols(Iterable<MTCompleteSymbol> symbols) {
        List<MTCompleteSymbol> result = new ArrayList<>();
        symbols.forEach(result::add);
        // Symbols with a null title come first; the rest are compared ignoring case.
        result.sort(Comparator.comparing(MTCompleteSymbol::getTitle, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
        return result;
    }

    @Override
    public JComponent getPublishSettingsEditor(PublishProfile profile, UploadProfile uploadProfile, Map<String, Object> settings) {
        return null;
    }

    @Override
    public boolean validateBeforePublish(PublishProfile profile, InvalidMessage message, Map<String, Object> session) throws IOException {
        // Two separate messages are possible. The first is for a workspace with no models at all.
        // The second is for a profile whose chosen models have all vanished, and only that one
        // points the profile editor at its content field.
        if (ExtensionFramework.getStore().getCurrentWorkspace().findModelHeaders().isEmpty()) {
            message.setTitle(BUNDLE.getString("PublishService.noModels.title"));
            message.setDescription(BUNDLE.getString("PublishService.noModels"));
            return false;
        }
        // models returns empty only when a non-empty ID list matches nothing, since an empty list
        // stands for every model of a non-empty workspace.
        if (models(settings(profile)).isEmpty()) {
            message.setErrorInProfile(BUNDLE.getString("PublishService.modelsGone.title"),
                    BUNDLE.getString("PublishService.modelsGone"), Key.CONTENT);
            return false;
        }
        return true;
    }

    @Override
    public boolean isAlwaysOverwrite(PublishProfile profile) {
        return false;
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile uploadProfile, PublishProgressListener listener,
            Map<String, Object> settings, boolean notifySubscribers, Map<String, Object> session) throws Exception {
        ObjectNode profileSettings = settings(profile);
        List<MTModelHeader> models = models(profileSettings);
        // A fresh temporary folder per run receives the subclass's output.
        File folder = FileUtil.createTempDir("publish");
        try {
            write(folder, profile, profileSettings, models, listener);
            listener.setMessage(BUNDLE.getString("PublishService.uploading") + " " + uploadProfile.getTitle());
            // uploadService returns an Optional; an upload profile with no service fails with
            // IOException before anything is sent.
            ExtensionFramework.getService(DefaultPublishService.class).uploadService(uploadProfile)
                    .orElseThrow(() -> new IOException("No upload service for " + uploadProfile.getTitle()))
                    .upload(folder, uploadProfile);
            // Progress is set to its end, one step more than the number of models.
            listener.setProgress(models.size() + 1, models.size() + 1);
            listener.setMessage(BUNDLE.getString("Done"));
        } finally {
            // Runs after success and after any exception, so a failed publication leaves no
            // temporary folder behind.
            FileUtil.deltree(folder);
        }
    }
}
