package se.pelrabex.extensions.uploadservice;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface UploadService {

    List<UploadProfile> loadProfiles();

    boolean isCompatible(UploadProfile profile);

    /** A warning to show before uploading to the profile's target, or null if none. */
    UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile profile) throws Exception;

    /** Delivers the files under folder (a finished publication) to the profile's target. */
    void upload(File folder, UploadProfile profile) throws IOException;
}
