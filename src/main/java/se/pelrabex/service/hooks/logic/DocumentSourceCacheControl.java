/*
 * Deletes everything inside the documentcache folder under the 2c8.appdata.local directory but
 * keeps the folder itself. A folder that does not exist leaves nothing to do.
 */
package se.pelrabex.service.hooks.logic;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import se.pelrabex.extensions.documents.DocumentCacheControl;

/**
 * Clears the cached copies of documents (attachments) kept under
 * {@code <2c8.appdata.local>/documentcache}, so a publication fetches them anew.
 */
public class DocumentSourceCacheControl implements DocumentCacheControl {

    @Override
    public void clearCaches() throws IOException {
        Path cache = new File(System.getProperty("2c8.appdata.local"), "documentcache").toPath();
        if (!Files.isDirectory(cache)) {
            return;
        }
        try (Stream<Path> files = Files.walk(cache)) {
            // Reverse ordering of the walked paths puts each child before its parent, so every
            // directory is already empty when Files.delete reaches it. The root is skipped so that
            // it survives.
            for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                if (!p.equals(cache)) {
                    Files.delete(p);
                }
            }
        }
    }
}
