/*
 * Wraps an absolute folder path as an upload target; equality and hash code follow that path, so
 * two profiles for the same folder are equal.
 */
package galvovan.publish.upload;

import java.io.File;

import se.pelrabex.extensions.uploadservice.UploadProfile;

/** Upload target: a folder on this computer. */
public class FolderUploadProfile implements UploadProfile {

    private final File folder;

    public FolderUploadProfile(File folder) {
        // Made absolute once, at construction, so getTitle, equals and hashCode all use the same
        // resolved path.
        this.folder = folder.getAbsoluteFile();
    }

    public File getFolder() {
        return folder;
    }

    @Override
    public String getTitle() {
        return folder.getPath();
    }

    @Override
    public boolean isNotifySubscribers() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FolderUploadProfile && folder.equals(((FolderUploadProfile) o).folder);
    }

    @Override
    public int hashCode() {
        return folder.hashCode();
    }
}
