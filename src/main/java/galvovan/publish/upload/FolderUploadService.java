/*
 * Keeps the target folders in one application property, joined with the platform path separator,
 * and turns them into FolderUploadProfile objects. Before an upload, the folder is created if
 * needed and checked for write access, and a folder that already holds files yields a confirmation
 * callback instead of null. upload then copies the whole source tree into the folder.
 */
package galvovan.publish.upload;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.UploadValidationMessage;

/** Uploads publications to folders; the folders chosen by the user are kept in the application properties. */
public class FolderUploadService implements UploadService {

    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();
    /**
     * Property key whose value is the folder paths joined with File.pathSeparator, for example
     * "/a:/b" on Unix.
     */
    private static final String FOLDERS = "publish.uploadFolders";

    @Override
    public List<UploadProfile> loadProfiles() {
        List<UploadProfile> result = new ArrayList<>();
        for (String path : folders()) {
            result.add(new FolderUploadProfile(new File(path)));
        }
        return result;
    }

    /** Remembers a folder as an upload target. */
    public static FolderUploadProfile addFolder(File folder) {
        // When the property is unset, folders() returns the default folder, so the first folder
        // added is stored together with that default.
        Set<String> folders = folders();
        // The LinkedHashSet ignores a path that is already stored and keeps the insertion order.
        folders.add(folder.getAbsolutePath());
        ApplicationProperties.setProperty(FOLDERS, String.join(File.pathSeparator, folders));
        // Stored at once so the folder is listed again after a restart.
        ApplicationProperties.storeProperties();
        // The profile is built from the folder as passed; its constructor makes it absolute, which
        // matches the stored path.
        return new FolderUploadProfile(folder);
    }

    private static Set<String> folders() {
        String defaultFolder = new File(System.getProperty("user.home"), "2c8 publications").getPath();
        // Duplicate entries in the stored value collapse into one, and their first order is kept.
        return new LinkedHashSet<>(List.of(ApplicationProperties.getProperty(FOLDERS, defaultFolder).split(File.pathSeparator)));
    }

    @Override
    public boolean isCompatible(UploadProfile profile) {
        return profile instanceof FolderUploadProfile;
    }

    /** Fails when the folder cannot be written; asks before writing into a folder that holds files. */
    @Override
    public UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile profile) throws IOException {
        File folder = ((FolderUploadProfile) profile).getFolder();
        // mkdirs runs only when the path is not already a directory; a failed creation or missing
        // write access throws with the localized message.
        if (!(folder.isDirectory() || folder.mkdirs()) || !Files.isWritable(folder.toPath())) {
            throw new IOException(MessageFormat.format(BUNDLE.getString("FolderUploadService.notWritable"), folder));
        }
        // list() returns null when the folder cannot be listed; that case, an empty folder and
        // alwaysOverwrite all return null, which needs no confirmation.
        String[] files = folder.list();
        if (alwaysOverwrite || files == null || files.length == 0) {
            return null;
        }
        // invokeAndWait shows the dialog on the EDT and blocks the calling thread until it is
        // answered, so this callback must not be run on the EDT itself; the one-element array
        // carries the answer out of the lambda.
        return parent -> {
            int[] answer = new int[1];
            SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(parent,
                    MessageFormat.format(BUNDLE.getString("FolderUploadService.notEmpty"), folder),
                    BUNDLE.getString("File_already_exists"), JOptionPane.YES_NO_OPTION));
            return answer[0] == JOptionPane.YES_OPTION;
        };
    }

    @Override
    public void upload(File source, UploadProfile profile) throws IOException {
        Path target = ((FolderUploadProfile) profile).getFolder().toPath();
        // Files.walk yields the source root first and each directory before its contents, so
        // directories exist before their files are copied; try-with-resources closes the walk.
        try (Stream<Path> files = Files.walk(source.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The root relativizes to an empty path, which maps to the target itself; going
                // through toString lets the relative path be resolved against the target's own
                // file system.
                Path copy = target.resolve(source.toPath().relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    // Files of the same name are replaced, and files already in the target that
                    // are absent from the source are left in place.
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
