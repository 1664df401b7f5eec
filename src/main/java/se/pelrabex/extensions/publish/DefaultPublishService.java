/*
 * Front over publishing: lists publish and upload profiles, rewrites a profile's content or logo,
 * and publishes a profile to an upload profile. It also looks up the PublishService or
 * UploadService that handles a given profile, returning empty when none does.
 */
package se.pelrabex.extensions.publish;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Optional;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;

public interface DefaultPublishService {

    List<PublishProfile> getPublishProfiles();

    List<UploadProfile> getUploadProfiles();

    PublishProfile modifyContent(PublishProfile profile, MTNamedQuery query, MTModelHeader startModel);

    PublishProfile modifyLogo(PublishProfile profile, BufferedImage logo);

    void publish(PublishProfile profile, UploadProfile uploadProfile);

    Optional<PublishService> publishService(PublishProfile profile);

    Optional<UploadService> uploadService(UploadProfile profile);
}
