/*
 * Reads and writes the site's system settings as documents in the config store, opening the store
 * again on each call. Web adaptors, server directories and entitlements are folders with one
 * document per id or name. The other settings are single documents. Each public call without
 * "Local" passes its "Local" form to applyOnEachMachine. A "Local" form validates first and then
 * writes one document. Ids and names must pass validName before they become part of a document
 * path.
 */
package com.esri.arcgis.portal.admin.core.system;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;

/** The site's system settings in its config store; a call without "Local" runs its "Local" form on each machine. */
public class SystemManager {

    /**
     * Document names and folders inside the config store; each "/" maps to a subfolder.
     */
    static final String WEB_ADAPTORS = "system/webadaptors";
    static final String WEB_ADAPTOR_CONFIG = "system/webadaptorsConfig";
    static final String DIRECTORIES = "system/directories";
    static final String PROPERTIES = "system/properties";
    static final String INDEXER = "system/indexer";
    static final String LICENSE_MANAGER = "system/licenseManager";
    static final String DB_ADMIN = "system/dbAdmin";
    static final String ENTITLEMENTS = "system/entitlements";

    private static ConfigStore store() {
        // A new store per call; throws a PortalException when this machine has no site.
        return ConfigStoreFactory.getConfigStore();
    }

    /** Runs a "Local" call on this machine (the only one reached), refusing when it is not a machine of the site. */
    public static void applyOnEachMachine(Runnable localCall) {
        String self = SiteManager.getInstance().getMachineName();
        for (PortalMachine machine : store().getAllPortalMachines()) {
            // Matches case-insensitively, so "HOST1" matches "host1". It returns after the first
            // match, so a duplicate machine entry does not run the call twice. An empty machine
            // list ends in the exception below.
            if (self.equalsIgnoreCase(machine.getMachineName())) {
                localCall.run();
                return;
            }
        }
        throw new PortalException("This machine (" + self + ") is not a machine of the site.");
    }

    // ---- web adaptors

    public WebAdaptor[] getAllWebAdaptors() {
        List<WebAdaptor> adaptors = new ArrayList<>();
        for (JSONObject doc : store().getDocuments(WEB_ADAPTORS)) {
            adaptors.add(WebAdaptor.fromJSON(doc));
        }
        return adaptors.toArray(new WebAdaptor[0]);
    }

    /** The web adaptor, or null for an unknown id. */
    public WebAdaptor getWebAdaptor(String id) {
        // An id such as "a/b" fails validName and gives null without reading, so only documents
        // directly in the folder are ever found.
        JSONObject doc = validName(id) ? store().getDocument(WEB_ADAPTORS + "/" + id) : null;
        return doc == null ? null : WebAdaptor.fromJSON(doc);
    }

    public void registerWebAdaptor(WebAdaptor adaptor, boolean clearCache) {
        applyOnEachMachine(() -> registerWebAdaptorLocal(adaptor, clearCache));
    }

    /** clearCache changes nothing: nothing here caches web adaptors. */
    public void registerWebAdaptorLocal(WebAdaptor adaptor, boolean clearCache) {
        // All checks run before the write, so a rejected adaptor leaves the store unchanged.
        checkWebAdaptor(adaptor, false);
        store().putDocument(WEB_ADAPTORS + "/" + adaptor.getId(), adaptor.toJSON());
    }

    public void editWebAdaptor(WebAdaptor adaptor, boolean clearCache) {
        applyOnEachMachine(() -> editWebAdaptorLocal(adaptor, clearCache));
    }

    public void editWebAdaptorLocal(WebAdaptor adaptor, boolean clearCache) {
        // Unlike registering, the id must already have a document.
        checkWebAdaptor(adaptor, true);
        store().putDocument(WEB_ADAPTORS + "/" + adaptor.getId(), adaptor.toJSON());
    }

    public void unregisterWebAdaptor(String id) {
        applyOnEachMachine(() -> unregisterWebAdaptorLocal(id));
    }

    public void unregisterWebAdaptorLocal(String id) {
        // An unknown id throws before any delete is tried.
        requireWebAdaptor(id);
        store().deleteDocument(WEB_ADAPTORS + "/" + id);
    }

    private void requireWebAdaptor(String id) {
        if (getWebAdaptor(id) == null) {
            throw new PortalException("No web adaptor is registered with the id '" + id + "'.");
        }
    }

    /** A URL is required and no other web adaptor may have it; an edited one must exist. */
    private void checkWebAdaptor(WebAdaptor adaptor, boolean existing) {
        String url = normalizeUrl(adaptor.getURL());
        if (url.isEmpty()) {
            throw new PortalException("The web adaptor URL is required.");
        }
        if (existing) {
            requireWebAdaptor(adaptor.getId());
        }
        for (WebAdaptor other : getAllWebAdaptors()) {
            // The adaptor's own document is skipped, so an edit that keeps the same URL does not
            // clash with itself.
            if (!other.getId().equals(adaptor.getId()) && url.equals(normalizeUrl(other.getURL()))) {
                throw new PortalException("A web adaptor is already registered with the URL " + adaptor.getURL());
            }
        }
    }

    private static String normalizeUrl(String url) {
        String value = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /** The web adaptors' shared settings; made with a new random shared key the first time. */
    public WebAdaptorConfig getWebAdaptorConfig() {
        JSONObject doc = store().getDocument(WEB_ADAPTOR_CONFIG);
        if (doc == null) {
            // 32 random bytes written as 64 hex characters; the document is saved so later calls
            // return the same key.
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            doc = new JSONObject().put(WebAdaptorConfig.SHARED_KEY, HexFormat.of().formatHex(key));
            store().putDocument(WEB_ADAPTOR_CONFIG, doc);
        }
        return new WebAdaptorConfig(doc);
    }

    public void updateWebAdaptorConfig(WebAdaptorConfig config) {
        // Replaces the whole settings document with the given config.
        store().putDocument(WEB_ADAPTOR_CONFIG, config.toJSON());
    }

    // ---- server directories

    public ServerDirectory[] getAllServerDirectories() {
        List<ServerDirectory> dirs = new ArrayList<>();
        for (JSONObject doc : store().getDocuments(DIRECTORIES)) {
            dirs.add(ServerDirectory.fromJSON(doc));
        }
        return dirs.toArray(new ServerDirectory[0]);
    }

    public ServerDirectory[] getServerDirectories(ServerDirectoryType type) {
        List<ServerDirectory> dirs = new ArrayList<>();
        // Filters the full list in memory; no type gives an empty array.
        for (ServerDirectory dir : getAllServerDirectories()) {
            if (dir.getDirectoryType() == type) {
                dirs.add(dir);
            }
        }
        return dirs.toArray(new ServerDirectory[0]);
    }

    /** The directory, or null for an unknown name. */
    public ServerDirectory getServerDirectory(String name) {
        JSONObject doc = validName(name) ? store().getDocument(DIRECTORIES + "/" + name) : null;
        return doc == null ? null : ServerDirectory.fromJSON(doc);
    }

    /** Registers a new directory, creating its folder. */
    public void registerServerDirectory(ServerDirectory dir) {
        // Unlike the other writes, registration is not passed through applyOnEachMachine.
        if (!validName(dir.getName()) || dir.getDirectoryType() == null) {
            throw new PortalException("A server directory needs a name of letters, digits, '-' and '_' and a type.");
        }
        if (getServerDirectory(dir.getName()) != null) {
            throw new PortalException("A server directory named '" + dir.getName() + "' is already registered.");
        }
        // The folder is made before the document is written, so a path that cannot be created
        // leaves no registration behind.
        makeFolder(dir.getDirectoryPath());
        store().putDocument(DIRECTORIES + "/" + dir.getName(), dir.toJSON());
    }

    public void editDirectory(ServerDirectory dir) {
        applyOnEachMachine(() -> editDirectoryLocal(dir));
    }

    /** Changes the path and description of a registered directory; its type stays. */
    public void editDirectoryLocal(ServerDirectory dir) {
        // The stored directory is kept and only its path and description are replaced, so a
        // different type in dir is ignored.
        ServerDirectory stored = requireDirectory(dir.getName());
        makeFolder(dir.getDirectoryPath());
        stored.setDirectoryPath(dir.getDirectoryPath());
        stored.setDescription(dir.getDescription());
        store().putDocument(DIRECTORIES + "/" + dir.getName(), stored.toJSON());
    }

    private ServerDirectory requireDirectory(String name) {
        ServerDirectory dir = getServerDirectory(name);
        if (dir == null) {
            throw new PortalException("No server directory is registered with the name '" + name + "'.");
        }
        return dir;
    }

    private static boolean validName(String name) {
        // Only ASCII letters, digits, '-' and '_', at least one: "idx_1" passes, while "" and
        // "a.b" fail.
        return name != null && name.matches("[A-Za-z0-9_-]+");
    }

    private static void makeFolder(String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new PortalException("The server directory path is required.");
        }
        File folder = new File(path);
        // An existing folder passes without mkdirs. mkdirs also creates missing parents, and a
        // plain file at the path makes it fail and throw.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new PortalException("Cannot create the server directory folder " + path);
        }
    }

    // ---- system settings

    /** The system properties; empty when none were set. */
    public SystemProperties getSystemProperties() {
        JSONObject doc = store().getDocument(PROPERTIES);
        // An absent document becomes "{}", so callers always get an object.
        return new SystemProperties(doc == null ? "{}" : doc.toString());
    }

    public void updateSystemPropertiesLocal(SystemProperties properties) {
        // Replaces the whole properties document.
        store().putDocument(PROPERTIES, properties);
    }

    public void updateIndexerInfoLocal(IndexerInfo indexerInfo) {
        store().putDocument(INDEXER, indexerInfo);
    }

    /** The licence manager's settings, or null when none were set. */
    public LicenseManagerInfo getLicenseManagerInfo() {
        JSONObject doc = store().getDocument(LICENSE_MANAGER);
        // Null rather than an empty object when no settings were saved.
        return doc == null ? null : new LicenseManagerInfo(doc);
    }

    public void updateLicenseManagerLocal(LicenseManagerInfo info) {
        store().putDocument(LICENSE_MANAGER, info.toJSON());
    }

    /** Keeps the database admin account; the password is stored encrypted. */
    public void updateDBAdminAccountLocal(String username, String password) {
        // Empty or null values are refused before anything is written; the document is replaced
        // whole, not merged.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new PortalException("The database admin account needs a user name and a password.");
        }
        store().putDocument(DB_ADMIN, new JSONObject().put("username", username)
                .put("password", KeyUtil.encryptKey(password, true)));
    }

    // ---- entitlements and licensed apps

    /** The entitlements kept for the provider account, or null when there are none. */
    public EntitlementsInfo getEntitlements(String providerAccountId) {
        // An invalid account id gives null, the same as an unknown one.
        JSONObject doc = validName(providerAccountId) ? store().getDocument(ENTITLEMENTS + "/" + providerAccountId) : null;
        if (doc == null) {
            return null;
        }
        List<JSONObject> entitlements = new ArrayList<>();
        // A document without "entitlements" throws here instead of returning null.
        JSONArray list = doc.getJSONArray("entitlements");
        for (int i = 0; i < list.length(); i++) {
            entitlements.add(list.getJSONObject(i));
        }
        return new EntitlementsInfo(entitlements);
    }

    public void putEntitlements(String providerAccountId, List<JSONObject> entitlements) {
        if (!validName(providerAccountId)) {
            throw new PortalException("Invalid provider account id '" + providerAccountId + "'.");
        }
        // The whole list is replaced, so callers pass back the full list, as from
        // EntitlementsInfo.getEntitlements.
        store().putDocument(ENTITLEMENTS + "/" + providerAccountId,
                new JSONObject().put("entitlements", new JSONArray(entitlements)));
    }

    public Map<String, LicensedAppInfo> getLicensedAppInfoMap() {
        // Reads the licensed-apps document again on every call through LicensedAppsProperties.
        return LicensedAppsProperties.getLicensedAppInfos();
    }
}
