/*
 * Static file helpers for checking names, writing bytes, moving a folder tree, unpacking a zip
 * stream, creating a temporary folder and deleting a tree. moveFolder first tries a single
 * Files.move; only if that throws does it copy the tree and then call deltree on the source.
 * unpack resolves each entry against the normalized target folder and rejects any entry that would
 * land outside it.
 */
package se.pelrabex.mt.tools.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtil {

    /**
     * Matches backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe
     * and control characters; find() rejects a name that contains any of them.
     */
    private static final Pattern ILLEGAL_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1F]");
    /**
     * Matches reserved device names in any case, alone or with any extension: 'con' and 'Com1.txt'
     * match, while 'console' does not because matches() needs the whole name.
     */
    private static final Pattern RESERVED_NAMES = Pattern.compile("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?");

    private FileUtil() {
    }

    /** True if the name is a valid file or folder name on all supported systems. */
    public static boolean isAllowedFileName(String name) {
        // Examples: 'report.' fails on the trailing dot, '   ' fails the trim check, and 'a:b'
        // fails on the colon.
        return name != null && !name.trim().isEmpty() && !name.endsWith(".") && !name.endsWith(" ")
                && !ILLEGAL_CHARS.matcher(name).find() && !RESERVED_NAMES.matcher(name).matches();
    }

    public static void write(byte[] data, File file) throws IOException {
        Files.write(file.toPath(), data);
    }

    /** Moves a folder tree, copying and deleting when a plain rename is impossible (e.g. across volumes). */
    public static void moveFolder(File from, File to) throws IOException {
        try {
            // Without REPLACE_EXISTING this move throws when the target already exists, which also
            // leads to the copy path below.
            Files.move(from.toPath(), to.toPath());
            return;
        } catch(IOException ex) {
            // fall back to copy + delete
        }
        Path source = from.toPath();
        Path target = to.toPath();
        try(Stream<Path> paths = Files.walk(source)) {
            // Files.walk visits a folder before its contents, so each target directory exists
            // before files are copied into it.
            for(Path p : (Iterable<Path>) paths::iterator) {
                // Resolving the relative path as a string maps it into the target tree even when
                // source and target belong to different file systems.
                Path dest = target.resolve(source.relativize(p).toString());
                if(Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        // The source is deleted only after the whole copy has finished; an exception during the
        // copy leaves the loop and keeps the source, possibly with a partial copy at the target.
        if(!deltree(from)) {
            throw new IOException("Could not remove " + from + " after copying it to " + to);
        }
    }

    /** Extracts all entries of the stream into the directory. */
    public static void unpack(ZipInputStream zis, File directory) throws IOException {
        Path root = directory.toPath().toAbsolutePath().normalize();
        ZipEntry entry;
        while((entry = zis.getNextEntry()) != null) {
            // Normalizing removes '..' steps, so an entry such as '../x' ends outside root and
            // fails the startsWith check; an absolute entry name replaces root and fails it too.
            Path dest = root.resolve(entry.getName()).normalize();
            if(!dest.startsWith(root)) {
                throw new IOException("Zip entry outside target directory: " + entry.getName());
            }
            if(entry.isDirectory()) {
                Files.createDirectories(dest);
            } else {
                // A zip need not list a folder entry before the files in it, so the parent folders
                // are created here.
                Files.createDirectories(dest.getParent());
                // Files.copy reads only to the end of the current entry, which leaves the stream
                // ready for the next getNextEntry.
                Files.copy(zis, dest, StandardCopyOption.REPLACE_EXISTING);
            }
            zis.closeEntry();
        }
    }

    public static File createTempDir(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }

    /** Deletes a file or a folder with all its contents; true if it no longer exists. */
    public static boolean deltree(File file) {
        if(!file.exists()) {
            return true;
        }
        try(Stream<Path> paths = Files.walk(file.toPath())) {
            // In reverse order, deeper paths come before their parents, so each folder is already
            // empty when its turn comes; single delete failures are ignored and only show in the
            // final exists check.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch(IOException ex) {
            return false;
        }
        return !file.exists();
    }
}
