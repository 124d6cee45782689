/*
 * Tests the system manager and the site security manager against one site that
 * SiteManager.createNewSite builds once for the whole class, with portal.home pointed at a
 * temporary folder. Every test shares that site and its config store, so web adaptors, directories
 * and security settings changed by one test stay visible to the others. A test asserts that a call
 * is refused by passing it to expectRefusal, which passes only when the call throws a
 * PortalException.
 */
package com.esri.arcgis.portal.admin.core.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.security.User;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.core.site.CreateNewSiteRequest;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;
import com.esri.arcgis.portal.util.PathFinder;

/** The system and security managers on a site made by the real createNewSite flow. */
public class SystemSecurityTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both managers are static and fetched only after createNewSite, so every test uses the same
     * instances.
     */
    private static SystemManager system;
    private static SiteSecurityManager security;

    @BeforeClass
    public static void createSite() throws Exception {
        // Set before any site call and cleared again in deleteSite, so it does not outlive this
        // class.
        System.setProperty("portal.home", tmp.newFolder("home").getPath());
        CreateNewSiteRequest request = new CreateNewSiteRequest();
        request.setInitialAdminUser(new User().setUsername("admin").setPassword("secret1").setFullName("Admin"));
        request.setContentStoreJson(ConfigUtil.getContentStoreJson(tmp.newFolder("content").getPath()));
        request.setAdminURL("https://localhost:7443/portaladmin");
        SiteManager.getInstance().createNewSite(request);
        // The managers are fetched only after the site exists.
        system = SiteManager.getInstance().getSystemManager();
        security = SiteManager.getInstance().getSiteSecurityManager();
    }

    @AfterClass
    public static void deleteSite() throws Exception {
        // The site is deleted while portal.home still points at the temporary home; the property
        // is cleared only afterwards.
        SiteManager.getInstance().deleteSite();
        System.clearProperty("portal.home");
    }

    @Test
    public void webAdaptorSiteChangesReachTheStore() {
        WebAdaptor wa = new WebAdaptor("https://web.example.com/portal", "web", "10.0.0.1");
        system.registerWebAdaptor(wa, true);
        // Expects exactly one adaptor, so the new site must start with none registered.
        assertEquals(1, system.getAllWebAdaptors().length);
        assertEquals(wa.getURL(), system.getWebAdaptor(wa.getId()).getURL());
        // Differs from wa's URL only by an upper-case scheme and a trailing slash, and the test
        // expects it to be refused as the same URL.
        expectRefusal(() -> system.registerWebAdaptor(new WebAdaptor("HTTPS://web.example.com/portal/", "b", "ip"), true));
        // Editing an id that was never registered ("nope") must be refused rather than creating an
        // entry.
        expectRefusal(() -> system.editWebAdaptor(new WebAdaptor("nope", "m", "ip", null, "https://x/p", 80, 443), true));

        // Reuses wa's id, so the edit replaces the stored URL and ports; the next line reads the
        // HTTPS port 443 back.
        system.editWebAdaptor(new WebAdaptor(wa.getId(), "web", "ip", "d", "https://web2.example.com/portal", 80, 443), true);
        assertEquals(443, system.getWebAdaptor(wa.getId()).getHttpsPort());
        system.unregisterWebAdaptor(wa.getId());
        assertNull(system.getWebAdaptor(wa.getId()));
        // A second unregister of the same id must be refused.
        expectRefusal(() -> system.unregisterWebAdaptor(wa.getId()));
    }

    @Test
    public void serverDirectoriesAndDbAccount() throws Exception {
        // Assumes the new site has at least one INDEX directory; with none, [0] throws
        // ArrayIndexOutOfBoundsException.
        ServerDirectory index = system.getServerDirectories(ServerDirectoryType.INDEX)[0];
        String moved = new File(tmp.getRoot(), "index2").getPath();
        index.setDirectoryPath(moved);
        // editDirectory is expected to create the new path, which is checked below with
        // isDirectory.
        system.editDirectory(index);
        ServerDirectory stored = system.getServerDirectory(index.getName());
        assertEquals(moved, stored.getDirectoryPath());
        assertEquals(ServerDirectoryType.INDEX, stored.getDirectoryType());
        assertTrue(new File(moved).isDirectory());
        // A name that already exists is refused even when the type differs (DB instead of INDEX).
        expectRefusal(() -> system.registerServerDirectory(new ServerDirectory(index.getName(), moved, ServerDirectoryType.DB)));
        expectRefusal(() -> system.editDirectoryLocal(new ServerDirectory("unknown", moved, ServerDirectoryType.DB)));
        // A name containing "../" must resolve to no directory.
        assertNull(system.getServerDirectory("../site"));

        // The stored password must differ from the plain text, yet KeyUtil.decryptKey must return
        // it, so the account is kept encrypted and can be reversed.
        system.updateDBAdminAccountLocal("dbadmin", "dbsecret");
        String kept = ConfigStoreFactory.getConfigStore().getDocument(SystemManager.DB_ADMIN).getString("password");
        assertNotEquals("dbsecret", kept);
        assertEquals("dbsecret", KeyUtil.decryptKey(kept));
    }

    @Test
    public void securityConfigAndIdentityStores() throws Exception {
        SecurityConfig config = security.getSecurityConfig();
        config.setProperties(new JSONObject().put("disableServicesDirectory", true));
        security.updateSecurityConfig(config);
        // Switches the user store to BUILTIN; the next lines check that both this and the
        // disableServicesDirectory property were kept.
        security.updateIdentityStore(null, new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, "groups"));
        SecurityConfig stored = security.getSecurityConfig();
        assertTrue(stored.getProperties().getBoolean("disableServicesDirectory"));
        assertEquals("BUILTIN", stored.toJSON().getJSONObject("userStoreConfig").getString("type"));

        // An empty config is accepted without an exception.
        security.validateIdentityConfig("");
        // Malformed JSON and an unknown store type must both fail with a BadRequestException
        // carrying error code 400.
        for (String bad : new String[] {"{not json", "{\"type\":\"NOSUCH\"}"}) {
            try {
                security.validateIdentityConfig(bad);
                fail("accepted " + bad);
            } catch (BadRequestException expected) {
                assertEquals(400, expected.getErrorCode());
            }
        }
        // With no config the test passes, while an LDAP store with no settings must be refused.
        security.testIdentityStore(null, null);
        expectRefusal(() -> security.testIdentityStore(new IdentityStoreConfig(IdentityStoreType.LDAP, null, null), null));
    }

    @Test
    public void licenceChecksRefuseAnUnverifiedLicence() throws Exception {
        String grant = "{\"features\":[{\"level\":\"LEVEL2\",\"maxRegisteredUsers\":100}]}";
        // Writes a licence whose signature does not verify, then expects isLicensed to be false
        // and both getLicenseInfo forms to return null; the file is deleted afterwards.
        JSONObject forged = new JSONObject().put("license", grant).put("signature", "AAAA");
        File file = new File(PathFinder.getConfigDir(), LicenseUtil.LICENSE_FILE);
        Files.writeString(file.toPath(), forged.toString());
        assertFalse(LicenseUtil.isLicensed());
        assertNull(LicenseUtil.getLicenseInfo());
        assertNull(LicenseUtil.getLicenseInfo(false));
        Files.delete(file.toPath());
    }

    @Test
    public void sslListsTheKeystoreAndChecksTheAlias() throws Exception {
        SSLManager ssl = new SSLManager();
        // No keystore file exists yet, so the list starts empty.
        assertTrue(ssl.listCertificates().isEmpty());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // Builds a PKCS12 keystore with one entry, "webcert", and saves it under the default
        // keystore name so that SSLManager finds it.
        ks.setEntry("webcert", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection("pw".toCharArray()));
        File file = new File(PathFinder.getSSLDir(), SSLManager.DEFAULT_KS_FILE);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, "pw".toCharArray());
        }
        assertEquals("webcert", ssl.listCertificates().get(0));
        // The alias is given in upper case and accepted, so the match ignores case; an alias
        // absent from the keystore ("other") must be refused.
        ssl.updateWebServerCertificateConfigLocal(Map.of("keyAlias", "WEBCERT"));
        expectRefusal(() -> ssl.updateWebServerCertificateConfigLocal(Map.of("keyAlias", "other")));
    }

    /**
     * Only a PortalException counts as a refusal; the AssertionError from fail is not one, so it
     * escapes the catch and fails the test.
     */
    private static void expectRefusal(Runnable call) {
        try {
            call.run();
            fail("not refused");
        } catch (PortalException expected) {
            // refused
        }
    }
}
