/*
 * Creates a real site under a temporary portal.home once for the class and seeds it with four
 * users. It then checks GWDatabase paging and filtering, GWContent provisioning, and the licence
 * manager's refusals when no key is available. Both tests share the site and its config store, and
 * deleteSite removes the site afterwards.
 */
package com.esri.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.portal.admin.core.security.User;
import com.esri.arcgis.portal.admin.core.site.CreateNewSiteRequest;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The gateway's database, content and licence checks on a site made by the admin core. */
public class GWSiteTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void createSite() throws Exception {
        // portal.home must be set before the site is created so that its files land in the
        // temporary folder.
        System.setProperty("portal.home", tmp.newFolder("home").getPath());
        CreateNewSiteRequest request = new CreateNewSiteRequest();
        request.setInitialAdminUser(new User().setUsername("admin").setPassword("secret1").setFullName("Admin"));
        request.setContentStoreJson(ConfigUtil.getContentStoreJson(tmp.newFolder("content").getPath()));
        SiteManager.getInstance().createNewSite(request);
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        // Users are added out of name order so that the sorted queries prove the sort; with the
        // initial admin there are five users: admin, anna, bob, carol and dave.
        addUser(store, "carol", "account_user", User.UserLevel.LEVEL1);
        addUser(store, "bob", "account_publisher", User.UserLevel.LEVEL2);
        addUser(store, "dave", "account_user", User.UserLevel.LEVEL1);
        addUser(store, "anna", "account_admin", User.UserLevel.LEVEL1);
    }

    private static void addUser(ConfigStore store, String name, String role, User.UserLevel level) {
        // Written straight into the config store under users/<name>, the same documents
        // getAccountUsers reads.
        store.putDocument("users/" + name, new User().setUsername(name).setPassword("x").setRole(role)
                .setUserLevel(level).toJSON());
    }

    @AfterClass
    public static void deleteSite() {
        SiteManager.getInstance().deleteSite();
        System.clearProperty("portal.home");
    }

    private static List<String> names(List<GWUser> users) {
        return users.stream().map(GWUser::getUsername).collect(Collectors.toList());
    }

    @Test
    public void accountUsersByRoleLevelOrderAndPage() {
        GWDatabase db = new GWDatabase();
        // Only the initial admin is an account_admin at LEVEL2, and num 1 caps the page.
        assertEquals(List.of("admin"), names(db.getAccountUsers("", 0, 1, "", false, null, null, null, null,
                GWUserRole.account_admin, GWUserLevel.LEVEL2, null)));
        // num 0 means no limit, and a null sort field sorts by username.
        assertEquals(List.of("anna", "carol", "dave"), names(db.getAccountUsers("", 0, 0, null, false, null, null,
                null, null, null, GWUserLevel.LEVEL1, null)));
        // Descending by username among the account_user users, dave comes before carol.
        assertEquals(List.of("dave", "carol"), names(db.getAccountUsers("", 0, 5, "username", true, null, null,
                null, null, GWUserRole.account_user, null, null)));
        // Skipping one of admin, anna, bob, carol and dave and then taking two gives anna and bob.
        assertEquals(List.of("anna", "bob"), names(db.getAccountUsers("", 1, 2, "", false, null, null, null, null,
                null, null, null)));
    }

    @Test
    public void provisioningAndEntitlementsRefuseWithoutAKey() throws Exception {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        // Stored under gw/listings/ so that getListingByItemId finds it by item id.
        store.putDocument("gw/listings/item1", new JSONObject("{\"item\":{\"id\":\"item1\"}}"));
        GWContent content = new GWContent();
        GWListingResource listing = content.getListingByItemId("item1");
        assertNull(content.getListingByItemId("nope"));
        // The admin is looked up through GWDatabase so that it carries the role account_admin and
        // the level LEVEL2.
        GWUser admin = new GWDatabase().getAccountUsers("", 0, 1, "", false, null, null, null, null,
                GWUserRole.account_admin, GWUserLevel.LEVEL2, null).get(0);
        GWItemProvision provision = new GWItemProvision();
        provision.setPurchaserAccountId("org1");
        provision.setProvisionedItemId("item1");
        // Provisioning registers an app for item1 and stores org1's provision.
        content.provisionPurchase(listing, admin, provision);
        GWRegisteredApp app = content.getRegisteredApp("item1");
        assertNotNull(app);
        assertNotNull(content.getItemProvision("item1", "org1"));
        // A count of 3 passes, a negative count fails, and an account with no provision fails
        // whatever its counts.
        assertTrue(content.validateOrgEntitlementCounts("item1", "org1", "{\"entitlements\":[{\"num\":3}]}"));
        assertFalse(content.validateOrgEntitlementCounts("item1", "org1", "{\"entitlements\":[{\"num\":-1}]}"));
        assertFalse(content.validateOrgEntitlementCounts("item1", "org2", "{}"));
        // Provisioning the same item for the same account a second time is refused.
        expectRefusal(() -> content.provisionPurchase(listing, admin, provision));

        // no licence key ships: the licence manager gives no key, so every check refuses
        PortalLicenseManager lm = new PortalLicenseManager();
        // The manager and the content are wired to each other before the checks that depend on a
        // key.
        lm.setDatabase(new GWDatabase());
        lm.setContent(content);
        content.setLicenseManager(lm);
        assertNull(lm.getPublicKeyForEntitlementsSignatureVerification("item1"));
        assertNull(lm.getPrivateKeyForSigningLicenses());
        // Each call that needs a key is refused with an exception instead of a false result.
        expectRefusal(() -> content.provisionOrgEntitlementsVerifySignature(app, "c2ln", "{}"));
        expectRefusal(() -> content.provisionOrgEntitlements(listing, null, provision));
        assertFalse(lm.isLicenseValid());
        assertFalse(lm.isOrgEntitlementsValid(app, "org1"));
        GWUser member = new GWUser("carol", "Carol", "c@example.com", GWUserRole.account_user, GWUserLevel.LEVEL1);
        // Without a valid licence an ordinary member can neither get an account, sign in nor
        // change level.
        assertFalse(lm.canCreateNewAccount(member));
        assertFalse(lm.canAccountLogin(member));
        assertFalse(lm.canChangeUserLevel(member, GWUserLevel.LEVEL2));
        assertTrue(lm.canAccountLogin(admin)); // an account admin may always sign in
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so provisioning calls can be passed
     * as lambdas.
     */
    private interface Job {
        void run() throws Exception;
    }

    /**
     * Any Exception counts as a refusal; fail() throws an AssertionError, which is not an
     * Exception, so a job that succeeds still fails the test.
     */
    private static void expectRefusal(Job job) {
        try {
            job.run();
            fail("expected a refusal");
        } catch (Exception expected) {
        }
    }
}
