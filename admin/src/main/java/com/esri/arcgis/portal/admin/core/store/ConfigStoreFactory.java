/*
 * Locates the config store through a small JSON file in this machine's config directory, holding
 * the store's folder under "connectionString". The file is read again on every call, so nothing is
 * cached. getConfigStore builds a fresh ConfigStore each time and throws when no folder is
 * recorded. I/O failures are rethrown unchecked.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

/** Finds the site's config store; this machine keeps its folder in config/config-store-connection.json. */
public class ConfigStoreFactory {

    private static Path connectionFile() {
        return Paths.get(PathFinder.getConfigDir(), "config-store-connection.json");
    }

    /** The folder of the site's config store, or null when this machine has no site. */
    public static String getConfigStoreConnection() {
        Path file = connectionFile();
        // No connection file means no site on this machine; this is the normal case, not an error.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            // A file without "connectionString" also yields null, the same as a missing file.
            return new JSONObject(text).optString("connectionString", null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves the store's folder for this machine; null forgets it. */
    public static void setConfigStoreConnection(String dir) {
        Path file = connectionFile();
        try {
            if (dir == null) {
                // Forgetting deletes the whole file, so getConfigStoreConnection then sees no
                // site.
                Files.deleteIfExists(file);
                return;
            }
            // Creates the config directory if needed, then replaces the file with
            // {"connectionString": dir}.
            Files.createDirectories(file.getParent());
            Files.write(file, new JSONObject().put("connectionString", dir).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ConfigStore getConfigStore() {
        String dir = getConfigStoreConnection();
        if (dir == null) {
            // Callers that need a store get a PortalException with SITE_NOT_CONFIGURED instead of
            // a null.
            throw new PortalException(AdminLogCode.SITE_NOT_CONFIGURED);
        }
        return new ConfigStore(dir);
    }
}
