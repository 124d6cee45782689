/*
 * Wraps java.nio.file calls behind string paths. Copies and writes create missing parent folders
 * through createParent before touching the target. The overwrite flags choose between replacing
 * and keeping what is already there: copyDir silently skips existing files, while copyFile and
 * writeStringToFile fail. deleteDir judges success by checking the path afterwards, not by
 * counting deletions.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.stream.Stream;

/** File helpers; text is read and written as UTF-8. */
public class FileUtil {

    /** Copies the tree under src into dst (created as needed); existing files are replaced only when overwrite. */
    public static void copyDir(String src, String dst, boolean overwrite) throws IOException {
        Path from = Paths.get(src);
        Path to = Paths.get(dst);
        try (Stream<Path> tree = Files.walk(from)) {
            // Files.walk yields the root first and each folder before its contents, so every
            // target folder exists before files are copied into it. The root maps to dst through
            // an empty relative path.
            for (Path p : (Iterable<Path>) tree::iterator) {
                // Resolving the relative path as a string keeps it usable when from and to belong
                // to different file systems. For example, src/sub/deep/b.txt maps to
                // dst/sub/deep/b.txt.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else if (overwrite || !Files.exists(target)) {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Copies one file, creating the target's folder; an existing target is replaced only when overwrite. */
    public static void copyFile(String src, String dst, boolean overwrite) throws IOException {
        Path to = Paths.get(dst);
        // The check runs before createParent, so a refused copy leaves no new folders behind.
        if (!overwrite && Files.exists(to)) {
            throw new FileAlreadyExistsException(dst);
        }
        createParent(to);
        Files.copy(Paths.get(src), to, StandardCopyOption.REPLACE_EXISTING);
    }

    public static boolean canWrite(String path) {
        // This is also false when the path does not exist, because Files.isWritable requires the
        // file to exist.
        return Files.isWritable(Paths.get(path));
    }

    public static String readFileAsString(String path) throws IOException {
        // Malformed UTF-8 makes readString throw MalformedInputException; characters are never
        // replaced.
        return Files.readString(Paths.get(path), StandardCharsets.UTF_8);
    }

    /** Writes the text as the file's whole content; an existing file is replaced only when overwrite. */
    public static void writeStringToFile(String path, String content, boolean overwrite) throws IOException {
        Path to = Paths.get(path);
        createParent(to);
        if (overwrite) {
            // The default options create the file or truncate an existing one.
            Files.writeString(to, content, StandardCharsets.UTF_8);
        } else {
            // CREATE_NEW throws FileAlreadyExistsException and leaves an existing file untouched.
            // Folders made by createParent remain either way.
            Files.writeString(to, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        }
    }

    public static void renameTo(String src, String dst) throws IOException {
        // Without options, Files.move throws FileAlreadyExistsException when dst exists.
        Files.move(Paths.get(src), Paths.get(dst));
    }

    /** Deletes the folder and everything under it; true when nothing is left at the path. */
    public static boolean deleteDir(String path) {
        Path root = Paths.get(path);
        if (!Files.exists(root)) {
            // An absent path counts as already deleted.
            return true;
        }
        try (Stream<Path> tree = Files.walk(root)) {
            // Reverse path order puts children before their parents (a/b/c before a/b before a),
            // so each folder is already empty when its turn comes. File::delete returns false
            // instead of throwing.
            tree.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        // Individual delete results are ignored; only whether the root is gone decides the answer.
        return !Files.exists(root);
    }

    public static boolean isSameDir(File a, File b) throws IOException {
        // Canonical files resolve symbolic links and . or .. parts, so two spellings of one folder
        // compare equal. getCanonicalFile may touch the file system and throw IOException.
        return a.getCanonicalFile().equals(b.getCanonicalFile());
    }

    public static String getNormalizedPath(String path) {
        // Relative paths resolve against the working directory. normalize removes . and ..
        // textually, without following links.
        return Paths.get(path).toAbsolutePath().normalize().toString();
    }

    /** Opens the named file resource of the class (relative to its package), or returns null when there is none. */
    public static InputStream getFileResourceAsStream(Class<?> clazz, String name) {
        // A name starting with / is looked up from the class path root instead of the class's
        // package.
        return (name == null || name.isEmpty()) ? null : clazz.getResourceAsStream(name);
    }

    private static void createParent(Path file) throws IOException {
        // toAbsolutePath gives a bare name such as a.txt a parent, the working directory, so
        // getParent is null only for a root.
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }
}
