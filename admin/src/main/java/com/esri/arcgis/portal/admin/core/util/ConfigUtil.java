/*
 * Builds and parses file-system content store JSON, checks directories, copies folder trees and
 * rewrites a properties file. getContentStoreJson writes the form that getContentDir accepts.
 * validateAndCreateStore chains getContentDir, validateContentDir and the store constructor, so a
 * store is built only on an existing, writable directory. Failed checks throw PortalException.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.content.ContentStore;
import com.esri.arcgis.portal.admin.core.store.content.FileSystemContentStore;
import com.esri.arcgis.portal.admin.core.store.content.ProviderType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

/** Content store JSON ({"type":"fileStore","provider":"FileSystem","connectionString":dir}) and directory helpers. */
public class ConfigUtil {

    private static final String TYPE = "fileStore";

    public static String getContentStoreJson(String dir) {
        return new JSONObject().put("type", TYPE).put("provider", ProviderType.FileSystem.name())
            .put("connectionString", dir).toString();
    }

    public static ProviderType getContentStoreProvider(String dirPath) {
        return ProviderType.FileSystem;
    }

    /** The absolute content directory that a content store JSON names. */
    public static String getContentDir(String contentStoreJson) {
        JSONObject json;
        try {
            // Null is parsed as empty text, which JSONObject rejects, giving the same error as
            // malformed JSON.
            json = new JSONObject(contentStoreJson == null ? "" : contentStoreJson);
        } catch (JSONException e) {
            throw new PortalException(AdminLogCode.CONTENT_STORE_INVALID.params(contentStoreJson).message());
        }
        String dir = json.optString("connectionString").trim();
        // The type must be fileStore and the provider FileSystem, both ignoring case; a missing
        // provider counts as FileSystem, but a blank connectionString fails. For example
        // {"type":"FILESTORE","connectionString":" data "} passes and returns data resolved
        // against the working directory.
        if (!TYPE.equalsIgnoreCase(json.optString("type"))
                || !ProviderType.FileSystem.name().equalsIgnoreCase(json.optString("provider", ProviderType.FileSystem.name()))
                || dir.isEmpty()) {
            throw new PortalException(AdminLogCode.CONTENT_STORE_INVALID.params(contentStoreJson).message());
        }
        return new File(dir).getAbsolutePath();
    }

    public static ContentStore validateAndCreateStore(String name, String contentStoreJson) {
        String dir = getContentDir(contentStoreJson);
        validateContentDir(dir);
        return new FileSystemContentStore(dir);
    }

    public static void validateDir(String name, String dir) {
        // Null, a non-directory, and a directory the process cannot write all give
        // DIR_NOT_ACCESSIBLE, with name saying which directory failed.
        if (dir == null || !new File(dir).isDirectory() || !Files.isWritable(Paths.get(dir))) {
            throw new PortalException(AdminLogCode.DIR_NOT_ACCESSIBLE.params(name, dir).message());
        }
    }

    public static void validateContentDir(String dir) {
        validateDir("content", dir);
    }

    /** Copies a file or a folder tree; existing files are replaced only when overwrite is set. */
    public static void copyDir(String source, String dest, boolean overwrite) throws IOException {
        Path src = Paths.get(source);
        Path dst = Paths.get(dest);
        // Files.walk lists each directory before its contents, so folders exist before files are
        // copied into them; the try closes the stream.
        try (Stream<Path> paths = Files.walk(src)) {
            for (Iterator<Path> it = paths.iterator(); it.hasNext();) {
                Path p = it.next();
                // Each path maps under dest by its path relative to source; the root maps to dest
                // itself, so a single-file source is copied to dest as a file.
                Path target = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else if (overwrite || !Files.exists(target)) {
                    Files.createDirectories(target.getParent());
                    // Reached only when overwrite is set or the target is absent, so without
                    // overwrite an existing file is kept as it is.
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public static void copyDirs(Map<String, String> sourceDest, boolean overwrite) throws IOException {
        // Pairs run in the map's iteration order, and the first IOException stops the rest.
        for (Map.Entry<String, String> e : sourceDest.entrySet()) {
            copyDir(e.getKey(), e.getValue(), overwrite);
        }
    }

    /** Sets one property of the product properties read from in and saves them to path. */
    public static void updateProductConfiguration(InputStream in, String path, String key, String value) throws IOException {
        Properties props = new Properties();
        // The whole property set is written back to path, so other keys survive but the file's
        // comments and key order do not; in is not closed here.
        props.load(in);
        props.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(path)) {
            props.store(out, null);
        }
    }
}
