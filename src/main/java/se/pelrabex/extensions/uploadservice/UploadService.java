package se.pelrabex.extensions.uploadservice;

import java.util.List;

public interface UploadService {

    List<UploadProfile> loadProfiles();

    boolean isCompatible(UploadProfile profile);

    /** A warning to show before uploading to the profile's target, or null if none. */
    UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile profile) throws Exception;
}
