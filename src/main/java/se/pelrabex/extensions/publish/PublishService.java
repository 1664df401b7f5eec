package se.pelrabex.extensions.publish;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/** A kind of publication (web site, report, Excel…) with its own profiles. */
public interface PublishService {

    /** Identifies a field or tab of the profile editor. */
    interface ProfileEditorKey {
    }

    interface InvalidMessage {

        void setTitle(String title);

        void setDescription(String description);

        void setErrorInProfile(String title, String question, ProfileEditorKey key);
    }

    String getName();

    Icon getSmallIcon();

    /** Lower is listed first. */
    int getDisplayPreference();

    String getProfileType();

    boolean isCompatible(PublishProfile profile);

    boolean isCreatable();

    boolean isEditable();

    MutablePublishProfile createProfile(String title) throws Exception;

    void editProfile(Window owner, MutablePublishProfile profile, Runnable onSaved) throws Exception;

    void editProfile(Window owner, MutablePublishProfile profile, ProfileEditorKey key, Runnable onSaved) throws Exception;

    boolean isImportCompatible(File file) throws Exception;

    PublishProfile importProfile(File file) throws Exception;

    void exportProfile(PublishProfile profile, File file) throws Exception;

    PublishProfile modifyContent(PublishProfile profile, MTNamedQuery query, MTModelHeader startModel);

    PublishProfile modifyLogo(PublishProfile profile, BufferedImage logo);

    /** Settings editor for one publication, writing into settings; may be null. */
    JComponent getPublishSettingsEditor(PublishProfile profile, UploadProfile uploadProfile, Map<String, Object> settings);

    /** False (with message filled in) when the profile cannot be published as is. */
    boolean validateBeforePublish(PublishProfile profile, InvalidMessage message, Map<String, Object> settings) throws Exception;

    boolean isAlwaysOverwrite(PublishProfile profile) throws Exception;

    void publish(PublishProfile profile, UploadProfile uploadProfile, PublishProgressListener listener,
            Map<String, Object> settings, boolean notifySubscribers, Map<String, Object> session) throws Exception;
}
