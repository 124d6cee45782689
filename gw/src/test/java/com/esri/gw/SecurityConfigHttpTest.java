package com.esri.gw;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** /portaladmin/security/config: view, update, identity store update and test. */
public class SecurityConfigHttpTest extends PortalHttpHarness {

    private static final String BASE = "/portaladmin/security/config";

    @BeforeClass
    public static void site() throws Exception {
        assertSuccess(createSite());
    }

    @Test
    public void viewAndUpdate() throws Exception {
        JSONObject config = get(BASE).json();
        assertEquals("BUILTIN", config.getJSONObject("userStoreConfig").getString("type"));

        assertSuccess(post(BASE + "/update", "securityConfig", "{\"allowedProxyHosts\":\"maps.example.com\"}"));
        assertEquals("maps.example.com", get(BASE).json().getJSONObject("properties").getString("allowedProxyHosts"));
        assertError(500, post(BASE + "/update", "securityConfig", "not json"));
    }

    @Test
    public void identityStores() throws Exception {
        // empty configs mean the built-in stores (a non-empty config stops on a hidden, blank JSON key)
        assertSuccess(post(BASE + "/updateIdentityStore", "userStoreConfig", "", "groupStoreConfig", ""));
        assertError(500, post(BASE + "/updateIdentityStore", "userStoreConfig", "not json"));
        // a store that the request leaves out stays as it is
        SiteManager.getInstance().getSiteSecurityManager().updateIdentityStore(null,
                new IdentityStoreConfig(IdentityStoreType.LDAP, null, null));
        assertSuccess(post(BASE + "/updateIdentityStore", "userStoreConfig", ""));
        assertEquals("LDAP", get(BASE).json().getJSONObject("groupStoreConfig").getString("type"));

        assertSuccess(post(BASE + "/testIdentityStore", "userStoreConfig", "{\"type\":\"BUILTIN\"}"));
        assertError(500, post(BASE + "/testIdentityStore", "userStoreConfig", "{\"type\":\"LDAP\"}"));
        assertError(400, post(BASE + "/testIdentityStore", "userStoreConfig", "{\"type\":\"NOSUCHSTORE\"}"));
    }
}
