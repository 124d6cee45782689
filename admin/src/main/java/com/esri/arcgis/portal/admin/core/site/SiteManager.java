/*
 * Manages this machine's membership in a site, whose state is a "config-store" folder under the
 * content directory; ConfigStoreFactory's connection names the folder this machine uses.
 * createNewSite writes the site, first admin and primary machine documents plus a copy of the key
 * file, then sets the connection. joinSite checks an admin against that store and adds a standby
 * machine document. loadedStore caches the folder that passed content validation; membership
 * changes are synchronized and set or clear it. Machine documents under "machines/<name>" hold a
 * role and flags, which are changed by read-modify-write.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.discovery.logging.LogManager;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.security.User;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.store.content.ContentStore;
import com.esri.arcgis.portal.admin.core.store.content.FileSystemContentStore;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;
import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

/** The site of this machine; its state is the config store, a folder inside the content directory. */
public class SiteManager {

    public static boolean E;

    private static final String ADMIN_ROLE = "account_admin";
    private static final String STORE_FOLDER = "config-store";
    /**
     * getInstance always returns this instance; the package-private constructor still lets code in
     * the same package make others.
     */
    private static final SiteManager INSTANCE = new SiteManager();

    /** The config store folder this instance has loaded, or null. */
    private String loadedStore;
    /**
     * Created once per instance and returned by the getters, so every caller shares them.
     */
    private final SystemManager systemManager = new SystemManager();
    private final SiteSecurityManager siteSecurityManager = new SiteSecurityManager();
    private final SSLManager sslManager = new SSLManager();
    private final LogManager logManager = new LogManager();

    SiteManager() {
    }

    public static SiteManager getInstance() {
        return INSTANCE;
    }

    public boolean isSiteConfigured() {
        String dir = ConfigStoreFactory.getConfigStoreConnection();
        // Builds a fresh store on each call, so a change of connection shows at once; this method
        // is not synchronized.
        return dir != null && new ConfigStore(dir).getSiteConfig() != null;
    }

    /** Configured and loaded: the first call after a start (or a change) checks the site's content. */
    public synchronized boolean isSiteInitialized() {
        if (!isSiteConfigured()) {
            // Clearing the cache forces a new validation if the same folder is connected again
            // later.
            loadedStore = null;
            return false;
        }
        String dir = ConfigStoreFactory.getConfigStoreConnection();
        // Validation runs only while the connected folder differs from the cached one. For
        // example, after a start with "/c/config-store" the first call validates and caches it,
        // and later calls skip validation. A failed validation caches nothing, so the next call
        // tries again.
        if (!dir.equals(loadedStore) && getContentStore().validateContentStore()) {
            loadedStore = dir;
        }
        return dir.equals(loadedStore);
    }

    public void assertSiteConfigured() {
        if (!isSiteConfigured()) {
            throw new PortalException(AdminLogCode.SITE_NOT_CONFIGURED);
        }
    }

    public String getSiteKey() {
        if (!isSiteConfigured()) {
            return null;
        }
        // Returns null rather than throwing when no site is configured.
        return ConfigStoreFactory.getConfigStore().getSiteConfig().getSiteKey();
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }

    public SiteSecurityManager getSiteSecurityManager() {
        return siteSecurityManager;
    }

    public SSLManager getSSLManager() {
        return sslManager;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    /** This machine's name: the setting portal.machine.name, else the fully qualified host name. */
    public String getMachineName() {
        // This name keys the machine documents, so setting a different portal.machine.name makes
        // an existing member look like a new machine.
        return System.getProperty("portal.machine.name", IPUtil.getFQLocalHost());
    }

    /** The site's content store: the folder that holds the config store. */
    public ContentStore getContentStore() {
        assertSiteConfigured();
        // Assumes the store sits directly in the content directory, as create and join arrange, so
        // "/data/content/config-store" gives "/data/content".
        return new FileSystemContentStore(new File(ConfigStoreFactory.getConfigStoreConnection()).getParent());
    }

    public synchronized void createNewSite(CreateNewSiteRequest request) throws SiteCreationException {
        if (isSiteConfigured()) {
            // These checks throw PortalException unwrapped, before anything is written.
            throw new PortalException(AdminLogCode.SITE_CONFIGURED);
        }
        User admin = request.getInitialAdminUser();
        // A username or password made only of whitespace counts as missing.
        if (admin == null || isEmpty(admin.getUsername()) || isEmpty(admin.getPassword())) {
            throw new PortalException(AdminLogCode.ADMIN_CREDENTIALS_REQUIRED);
        }
        String contentDir = ConfigUtil.getContentDir(request.getContentStoreJson());
        // The returned flag is not checked.
        new File(contentDir).mkdirs();
        ConfigUtil.validateAndCreateStore("content", request.getContentStoreJson());
        String storeDir = contentDir + File.separator + STORE_FOLDER;
        ConfigStore store = new ConfigStore(storeDir);
        // A content directory that already holds a site must be joined instead.
        if (store.getSiteConfig() != null) {
            throw new PortalException(AdminLogCode.CONTENT_STORE_HOLDS_SITE);
        }
        try {
            byte[] secret = new byte[24];
            new SecureRandom().nextBytes(secret);
            // 24 random bytes in URL-safe Base64 give exactly 32 characters, with no padding
            // because 24 is a multiple of 3.
            String password = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
            // The site key is a random UUID without hyphens, so 32 hex characters; only the
            // encrypted site password is stored.
            store.putDocument("site", new SiteConfig(UUID.randomUUID().toString().replace("-", ""),
                KeyUtil.encryptKey(password, true)).toJSON());
            // The role is forced to the admin role, which is the only role joinSite accepts.
            admin.setPassword(KeyUtil.encryptKey(admin.getPassword(), true)).setRole(ADMIN_ROLE);
            if (admin.getUserLevel() == null) {
                // LEVEL2 is the default when the request sets no level.
                admin.setUserLevel(User.UserLevel.LEVEL2);
            }
            store.putDocument("users/" + admin.getUsername(), admin.toJSON());
            // The creating machine is the primary and is recorded with the request's admin URL.
            putMachine(store, new PortalMachine(getMachineName(), request.getAdminURL(), PortalMachine.PRIMARY));
            // the machines that join share this machine's encryption key, kept beside the store
            FileUtil.copyFile(localKeyFile(), storeDir + File.separator + Cryptographer.KEY_FILE, true);
            // The connection is set only once the store documents exist, and before the
            // directories are registered.
            ConfigStoreFactory.setConfigStoreConnection(storeDir);
            // Each directory goes under the content directory by its own name, e.g.
            // "/data/content/index".
            registerDirectory("index", contentDir, ServerDirectoryType.INDEX);
            registerDirectory("db", contentDir, ServerDirectoryType.DB);
            // Marks the new store as loaded without running content validation.
            loadedStore = storeDir;
        } catch (Exception e) {
            // Clears the connection and deletes only the store folder, with everything written
            // into it above; the content directory made earlier stays.
            ConfigStoreFactory.setConfigStoreConnection(null);
            FileUtil.deleteDir(storeDir);
            // The message reads, for example, "Failed to create the site: " followed by the
            // cause's localized message.
            throw new SiteCreationException(AdminLogCode.SITE_CREATION_FAILED.params(e.getLocalizedMessage()).message(), e);
        }
    }

    private static String localKeyFile() {
        return PathFinder.getConfigDir() + File.separator + Cryptographer.KEY_FILE;
    }

    private void registerDirectory(String name, String contentDir, ServerDirectoryType type) throws Exception {
        // The name serves both as the directory's name and as its subfolder under the content
        // directory.
        getSystemManager().registerServerDirectory(new ServerDirectory(name, contentDir + File.separator + name, type));
    }

    /** Joins the site kept in the content store that the request names, as a standby machine. */
    public synchronized void joinSite(JoinSiteRequest request) {
        if (isSiteConfigured()) {
            throw new PortalException(AdminLogCode.SITE_CONFIGURED);
        }
        if (isEmpty(request.getUserName()) || isEmpty(request.getPassword())) {
            throw new PortalException(AdminLogCode.ADMIN_CREDENTIALS_REQUIRED);
        }
        // Unlike createNewSite, this makes no directory; the content store must already hold a
        // site.
        ConfigUtil.validateAndCreateStore("content", request.getContentStoreJson());
        String storeDir = ConfigUtil.getContentDir(request.getContentStoreJson()) + File.separator + STORE_FOLDER;
        ConfigStore store = new ConfigStore(storeDir);
        if (store.getSiteConfig() == null) {
            throw new PortalException(AdminLogCode.NO_SITE_IN_CONTENT_STORE);
        }
        try {
            // The site's key file overwrites the local one before the stored admin password is
            // decrypted below.
            FileUtil.copyFile(storeDir + File.separator + Cryptographer.KEY_FILE, localKeyFile(), true);
        } catch (IOException e) {
            throw new PortalException(e);
        }
        JSONObject doc = store.getDocument("users/" + request.getUserName());
        User user = doc == null ? null : User.fromJSON(doc);
        // An unknown user, a non-admin role and a wrong password all give the same error.
        if (user == null || !ADMIN_ROLE.equals(user.getRole())
                || !request.getPassword().equals(KeyUtil.decryptKey(user.getPassword()))) {
            throw new PortalException(AdminLogCode.INVALID_CREDENTIALS);
        }
        String machine = getMachineName();
        // A machine document under this machine's name stops a second join.
        if (store.getDocument("machines/" + machine) != null) {
            throw new PortalException(AdminLogCode.MACHINE_ALREADY_IN_SITE.params(machine).message());
        }
        // A joining machine is always recorded as a standby.
        putMachine(store, new PortalMachine(machine, request.getMachineAdminUrl(), PortalMachine.STANDBY));
        // The connection is set last, so any earlier failure leaves this machine unconfigured.
        ConfigStoreFactory.setConfigStoreConnection(storeDir);
        loadedStore = storeDir;
    }

    /** Removes the site: its config store and this machine's link to it. */
    public synchronized void deleteSite() {
        assertSiteConfigured();
        // The connection and cache are cleared before deletion, so no call made in between sees a
        // half-deleted store. The folder removed is the shared one that every joined machine also
        // points at.
        String storeDir = ConfigStoreFactory.getConfigStoreConnection();
        ConfigStoreFactory.setConfigStoreConnection(null);
        loadedStore = null;
        FileUtil.deleteDir(storeDir);
    }

    public boolean healthCheck() {
        try {
            // On the first call after a change the content store is validated twice, once inside
            // isSiteInitialized and once here. Any exception, including not being configured,
            // gives false.
            return isSiteInitialized() && getContentStore().validateContentStore();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isPortalHASite() {
        // A site counts as HA when it holds more than one machine document.
        return ConfigStoreFactory.getConfigStore().getAllPortalMachines().size() > 1;
    }

    public boolean isStandbyMachine() {
        JSONObject doc = ConfigStoreFactory.getConfigStore().getDocument("machines/" + getMachineName());
        // A machine with no document of its own is not a standby.
        return doc != null && PortalMachine.STANDBY.equals(doc.optString("role"));
    }

    public void pauseHAPluginLocal() {
        // Sets the flag on this machine's document only.
        setMachineFlag("haPluginPaused", true);
    }

    public void resumeHAPluginLocal() {
        setMachineFlag("haPluginPaused", false);
    }

    public void stopIndexer() {
        // Sets the flag on every machine document.
        setSiteFlag("indexerStopped", true);
    }

    public void startIndexer() {
        setSiteFlag("indexerStopped", false);
    }

    /**
     * Takes this machine out of the site kept at connection and forgets the site here; when it was the primary,
     * a remaining standby becomes the primary. The site's DB directory (dbDir) stays with the site.
     */
    public synchronized void resetMachine(String connection, String dbDir) {
        if (connection == null) {
            throw new PortalException(AdminLogCode.SITE_NOT_CONFIGURED);
        }
        // Works on the given connection, which need not be the current one.
        ConfigStore store = new ConfigStore(connection);
        String name = getMachineName();
        JSONObject self = store.getDocument("machines/" + name);
        // This machine's document is deleted before the promotion, so the loop below cannot pick
        // it. Its role is read first.
        store.deleteDocument("machines/" + name);
        if (self != null && PortalMachine.PRIMARY.equals(self.optString("role"))) {
            // The first document returned, in the store's order, becomes the primary; when no
            // machine remains, nothing is promoted.
            for (JSONObject doc : store.getDocuments("machines")) {
                putMachineRole(store, doc, PortalMachine.PRIMARY);
                break;
            }
        }
        // The connection is cleared only if it is the one given, while the cache is always
        // cleared.
        if (connection.equals(ConfigStoreFactory.getConfigStoreConnection())) {
            ConfigStoreFactory.setConfigStoreConnection(null);
        }
        loadedStore = null;
    }

    /** This machine becomes the site's only (primary) machine. */
    public synchronized void restoreToStandAlonePortal() {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        String name = getMachineName();
        // If this machine has no document, all documents are deleted and the site is left with no
        // machine.
        for (JSONObject doc : store.getDocuments("machines")) {
            if (name.equals(doc.optString("machineName"))) {
                putMachineRole(store, doc, PortalMachine.PRIMARY);
            } else {
                store.deleteDocument("machines/" + doc.optString("machineName"));
            }
        }
    }

    /** Undoes the joins: the standby machines leave the site; a standby running this forgets the site. */
    public synchronized void rollbackHA() {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        // Read before the deletions, because this machine's own document may be one of those
        // removed.
        boolean standby = isStandbyMachine();
        for (JSONObject doc : store.getDocuments("machines")) {
            if (PortalMachine.STANDBY.equals(doc.optString("role"))) {
                store.deleteDocument("machines/" + doc.optString("machineName"));
            }
        }
        if (standby) {
            // A standby running this has just removed itself, so it also drops its link to the
            // site.
            ConfigStoreFactory.setConfigStoreConnection(null);
            loadedStore = null;
        }
    }

    /** Forgets what was loaded, so that the next use reloads the site (after an import). */
    public synchronized void reload() {
        loadedStore = null;
    }

    private void setMachineFlag(String flag, boolean value) {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        String key = "machines/" + getMachineName();
        // Read-modify-write that keeps the document's other fields; a missing document means this
        // machine is not part of the site.
        JSONObject doc = store.getDocument(key);
        if (doc == null) {
            throw new PortalException(AdminLogCode.SITE_NOT_CONFIGURED);
        }
        store.putDocument(key, doc.put(flag, value));
    }

    private void setSiteFlag(String flag, boolean value) {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        // With no machine documents this does nothing and raises no error.
        for (JSONObject doc : store.getDocuments("machines")) {
            store.putDocument("machines/" + doc.optString("machineName"), doc.put(flag, value));
        }
    }

    private static void putMachine(ConfigStore store, PortalMachine machine) {
        // Overwrites any earlier document for the same machine name.
        store.putDocument("machines/" + machine.getMachineName(), machine.toJSON());
    }

    private static void putMachineRole(ConfigStore store, JSONObject doc, String role) {
        // Changes the given document in place before storing it.
        store.putDocument("machines/" + doc.optString("machineName"), doc.put("role", role));
    }

    private static boolean isEmpty(String s) {
        // Treats null, empty and whitespace-only text the same way.
        return s == null || s.trim().isEmpty();
    }
}
