/*
 * Exercises SiteManager against real folders: creating a site, joining it from a second machine,
 * exporting and importing it, setting old content aside on a full import, and deleting it. Each
 * test points portal.home at a fresh temporary folder and names a content directory beside it, so
 * a joining machine can share that directory from its own home. tearDown deletes any site left
 * configured and clears both system properties, so no state reaches the next test.
 */
package com.esri.arcgis.portal.admin.core.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.User;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestore;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.store.content.FileSystemContentStore;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SiteManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Initialized when JUnit creates the test instance, which happens before setUp sets
     * portal.home.
     */
    private final SiteManager sites = SiteManager.getInstance();
    private String contentDir;

    @Before
    public void setUp() throws Exception {
        System.setProperty("portal.home", tmp.newFolder("home").getPath());
        // Only named here, not created; fullImportSetsTheOldContentAside relies on it not existing
        // at first.
        contentDir = new File(tmp.getRoot(), "content").getPath();
    }

    @After
    public void tearDown() {
        if (sites.isSiteConfigured()) {
            sites.deleteSite();
        }
        System.clearProperty("portal.home");
        System.clearProperty("portal.machine.name");
    }

    private CreateNewSiteRequest request(String password) {
        CreateNewSiteRequest request = new CreateNewSiteRequest();
        request.setInitialAdminUser(new User().setUsername("admin").setPassword(password));
        // ConfigUtil writes the content store JSON, so it has the form getContentDir accepts.
        request.setContentStoreJson(ConfigUtil.getContentStoreJson(contentDir));
        request.setAdminURL("host.example");
        return request;
    }

    /**
     * Passes only when the call throws PortalException; returning normally fails with 'not
     * refused', and any other exception propagates and fails the test.
     */
    private static void refused(Runnable call) {
        try {
            call.run();
            fail("not refused");
        } catch (PortalException expected) {
        }
    }

    private static void createSite(SiteManager sites, CreateNewSiteRequest request) {
        // SiteCreationException is checked, so it is wrapped in AssertionError to fit a Runnable
        // and to fail the test outright rather than count as a refusal.
        try {
            sites.createNewSite(request);
        } catch (SiteCreationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void createValidatesWritesTheSiteAndSurvivesARestart() {
        // An empty password is refused and leaves no site configured.
        refused(() -> createSite(sites, request("")));
        assertFalse(sites.isSiteConfigured());

        createSite(sites, request("secret1"));
        assertTrue(sites.isSiteConfigured());
        assertTrue(sites.isSiteInitialized());
        assertTrue(sites.healthCheck());
        // Creating again on a configured site is refused.
        refused(() -> createSite(sites, request("secret1")));

        ConfigStore store = ConfigStoreFactory.getConfigStore();
        SiteConfig site = store.getSiteConfig();
        assertEquals(sites.getSiteKey(), site.getSiteKey());
        assertFalse(site.getSitePassword().isEmpty());
        // The stored site password differs from the one SiteConfig returns, and the admin password
        // is stored in a form that KeyUtil.decryptKey turns back into the plain one.
        assertNotEquals(site.getSitePassword(), store.getDocument("site").getString("sitePassword"));
        JSONObject admin = store.getDocument("users/admin");
        assertNotEquals("secret1", admin.getString("password"));
        assertEquals("secret1", KeyUtil.decryptKey(admin.getString("password")));
        assertEquals("account_admin", admin.getString("role"));
        assertEquals("LEVEL2", admin.getString("userLevel"));
        assertEquals("primary", store.getDocument("machines/" + sites.getMachineName()).getString("role"));
        // Creation registers exactly one index and one database directory.
        assertEquals(1, sites.getSystemManager().getServerDirectories(ServerDirectoryType.INDEX).length);
        assertEquals(1, sites.getSystemManager().getServerDirectories(ServerDirectoryType.DB).length);
        assertFalse(sites.isPortalHASite());

        // A fresh SiteManager reads the same store, so the site and its key survive a restart.
        SiteManager restarted = new SiteManager();
        assertTrue(restarted.isSiteInitialized());
        assertEquals(site.getSiteKey(), restarted.getSiteKey());
    }

    @Test
    public void joinChecksTheCredentialsAndAddsAStandby() throws Exception {
        createSite(sites, request("secret1"));
        // A second machine: its own home folder and name, sharing the content directory.
        System.setProperty("portal.home", tmp.newFolder("home2").getPath());
        System.setProperty("portal.machine.name", "standby.example");

        JoinSiteRequest join = new JoinSiteRequest();
        join.setUserName("admin");
        join.setPassword("wrong");
        join.setContentStoreJson(ConfigUtil.getContentStoreJson(contentDir));
        // A wrong password is refused and leaves this machine unconfigured.
        refused(() -> sites.joinSite(join));
        assertFalse(sites.isSiteConfigured());

        join.setPassword("secret1");
        sites.joinSite(join);
        assertTrue(sites.isSiteInitialized());
        // The joined machine is a standby of an HA site, and creating a site on it is refused.
        assertTrue(sites.isPortalHASite());
        assertTrue(sites.isStandbyMachine());
        refused(() -> createSite(sites, request("secret1")));

        // Going back to stand-alone clears both the HA and standby states.
        sites.restoreToStandAlonePortal();
        assertFalse(sites.isPortalHASite());
        assertFalse(sites.isStandbyMachine());
    }

    @Test
    public void exportThenImportRestoresTheSite() throws Exception {
        createSite(sites, request("secret1"));
        String key = sites.getSiteKey();
        File backups = tmp.newFolder("backups");
        BackupRestore backup = BackupRestore.getInstance();

        JSONObject exported = backup.exportSite(BackupRestoreMode.FULL, backups.getPath(), false, null);
        File archive = new File(backups, exported.getString("archiveFileName"));
        assertTrue(archive.isFile());

        ConfigStore store = ConfigStoreFactory.getConfigStore();
        // Changes made after the export, one user added and the admin deleted, which the import
        // must undo.
        store.putDocument("users/later", new JSONObject().put("username", "later"));
        store.deleteDocument("users/admin");
        try {
            // A missing archive fails with ImportSiteException before the real import runs.
            backup.importSite(BackupRestoreMode.FULL, new File(backups, "missing.zip").getPath(), false);
            fail("imported a missing archive");
        } catch (ImportSiteException expected) {
        }
        backup.importSite(BackupRestoreMode.FULL, archive.getPath(), false);

        assertNull(store.getDocument("users/later"));
        assertNotNull(store.getDocument("users/admin"));
        assertEquals(key, sites.getSiteKey());
        assertTrue(sites.isSiteInitialized());
        // The recorded last operation is the import.
        assertEquals("import", backup.getBackupRestoreInfo().toJSON().getString("operation"));
    }

    @Test
    public void fullImportSetsTheOldContentAside() throws Exception {
        FileSystemContentStore content = new FileSystemContentStore(contentDir);
        try {
            // With no content folder yet there is nothing to set aside, so the full import
            // refuses.
            content.preImportConfiguration(null, null, BackupRestoreMode.FULL);
            fail("no content folder to set aside");
        } catch (ImportSiteException expected) {
        }
        new File(contentDir).mkdirs();
        content.preImportConfiguration(null, null, BackupRestoreMode.FULL);
        assertFalse(new File(contentDir).exists());
        // The folder is moved aside, not deleted: exactly one sibling whose name starts with
        // 'content.' remains.
        assertEquals(1, tmp.getRoot().listFiles((dir, name) -> name.startsWith("content.")).length);
    }

    @Test
    public void deleteRemovesTheSite() {
        createSite(sites, request("secret1"));
        // Read before deleting, since the store folder's path is needed to check that it is gone
        // afterwards.
        String storeDir = ConfigStoreFactory.getConfigStoreConnection();
        sites.deleteSite();
        assertFalse(sites.isSiteConfigured());
        assertFalse(sites.isSiteInitialized());
        assertFalse(new File(storeDir).exists());
        // After deletion, asserting a configured site and deleting again both throw
        // PortalException.
        refused(sites::assertSiteConfigured);
        refused(sites::deleteSite);
    }
}
