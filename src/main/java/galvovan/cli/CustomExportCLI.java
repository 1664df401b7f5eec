/*
 * Publishes from the command line. The caller sets a profile file or a profile name, plus an
 * upload profile name unless it passes a target. export finds the publish profile and the target,
 * then calls publish. publish validates the profile, gathering all validation messages into one
 * error, and runs the publish service with its progress sent to the log. On each publish the
 * command line parameters are copied into a fresh settings map.
 */
package galvovan.cli;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import galvovan.publish.upload.FolderUploadProfile;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.DefaultPublishService;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProgressListener;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * Publication without a window: a publish profile (by name, or from a
 * .publishx file) is published to an upload profile (by name) or to a folder.
 * The command line parameters (-D entries and options) are the publish
 * settings.
 */
class CustomExportCLI {

    private static final Logger LOGGER = Logger.getLogger(CustomExportCLI.class.getName());

    /**
     * Copied on each publish, so changes the service makes to its settings do not reach this map.
     */
    private final Map<String, String> parameters;
    private String profileName;
    /**
     * When set, this takes precedence over profileName.
     */
    private File profileFile;
    private String uploadProfileName;

    /**
     * Upload target of the command line: the -o folder.
     */
    static class CliFileUpload extends FolderUploadProfile {

        CliFileUpload(File folder) {
            super(folder);
        }
    }

    CustomExportCLI(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    void setProfileFile(File profileFile) {
        this.profileFile = profileFile;
    }

    void setUploadProfileName(String uploadProfileName) {
        this.uploadProfileName = uploadProfileName;
    }

    void export(UploadProfile uploadProfile, boolean notifySubscribers) throws Exception {
        DefaultPublishService publishing = ExtensionFramework.getService(DefaultPublishService.class);
        // Fails at once when no publish service is registered, before any profile lookup.
        if (publishing == null) {
            throw new IllegalStateException("No publish service is installed");
        }
        PublishProfile profile = findProfile(publishing);
        // A target passed in takes precedence. Only when it is null is uploadProfileName matched
        // exactly against the titles, taking the first match; a null name matches none and throws.
        UploadProfile target = uploadProfile;
        if (target == null) {
            target = publishing.getUploadProfiles().stream()
                    .filter(p -> p.getTitle().equals(uploadProfileName)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No such upload profile: " + uploadProfileName));
        }
        publish(publishing, profile, target, notifySubscribers);
    }

    /**
     * Publishes one profile to one target, logging the progress.
     */
    void publish(DefaultPublishService publishing, PublishProfile profile, UploadProfile target,
            boolean notifySubscribers) throws Exception {
        // Each profile type has its own PublishService; having none for this type is an error.
        PublishService service = publishing.publishService(profile)
                .orElseThrow(() -> new IllegalStateException("No publish service for profile type " + profile.getType()));
        Map<String, Object> settings = new HashMap<>(parameters);
        // One session map is shared by validation and publishing, so whatever validation puts in
        // it is seen by the publish step.
        Map<String, Object> session = new HashMap<>();
        // Messages are appended in call order: setTitle("Target") followed by
        // setDescription("missing") gives "Target: missing ".
        StringBuilder invalid = new StringBuilder();
        boolean valid = service.validateBeforePublish(profile, new PublishService.InvalidMessage() {
            @Override
            public void setTitle(String title) {
                invalid.append(title).append(": ");
            }

            @Override
            public void setDescription(String description) {
                invalid.append(description).append(' ');
            }

            @Override
            public void setErrorInProfile(String title, String question, PublishService.ProfileEditorKey key) {
                invalid.append(title).append(' ');
            }
        }, session);
        // An invalid profile stops here with all the collected text, and nothing is published.
        if (!valid) {
            throw new IllegalStateException("Profile \"" + profile.getTitle() + "\" cannot be published: " + invalid);
        }
        LOGGER.log(Level.INFO, "Publishing \"{0}\" to {1}", new Object[]{profile.getTitle(), target.getTitle()});
        service.publish(profile, target, new PublishProgressListener() {
            @Override
            public void setMessage(String message) {
                LOGGER.log(Level.INFO, message);
            }

            @Override
            public void setProgress(int done, int total) {
                // Step counts are logged at FINE, so they stay out of INFO output.
                LOGGER.log(Level.FINE, "{0}/{1}", new Object[]{done, total});
            }
        }, settings, notifySubscribers, session);
    }

    private PublishProfile findProfile(DefaultPublishService publishing) throws Exception {
        if (profileFile != null) {
            // The first publish service that recognises the file imports it, in the order
            // getServices returns them.
            for (PublishService service : ExtensionFramework.getServices(PublishService.class)) {
                if (service.isImportCompatible(profileFile)) {
                    return service.importProfile(profileFile);
                }
            }
            throw new IllegalArgumentException("Not a publish profile file: " + profileFile);
        }
        List<PublishProfile> profiles = publishing.getPublishProfiles();
        // Titles are compared exactly and case-sensitively. With duplicates the first in the list
        // wins, and a null name matches nothing and throws.
        return profiles.stream().filter(p -> p.getTitle().equals(profileName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such publish profile: " + profileName));
    }
}
