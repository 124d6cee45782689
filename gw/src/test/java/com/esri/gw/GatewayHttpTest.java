/*
 * Runs the web app through PortalHttpHarness and checks the gateway parts the listener wires up,
 * fetched with attribute(...). These parts are the clear-cache endpoint, PortalEnvironment against
 * web adaptor registration, the distributed cache's operations, and the licence manager without
 * keys. Tests that need a site call ensureSite, so they do not depend on run order.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.gw.cache.PortalDistributedHashImpl;
import com.esri.gw.pro.GWProConfigPortalImpl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The gateway parts that PortalGatewayListener starts: clear cache, environment, distributed cache, licences. */
public class GatewayHttpTest extends PortalHttpHarness {

    private static void ensureSite() throws Exception {
        // Creates the site only when none is configured, since another test may already have
        // created it.
        if (!SiteManager.getInstance().isSiteConfigured()) {
            assertSuccess(createSite());
        }
    }

    @Test
    public void clearCacheAnswers() throws Exception {
        // the request's parameter and action names are hidden (blank), so every request is refused
        Reply reply = call("POST", "/gw/clearcache?f=json", "clearCache=%7B%7D");
        assertEquals(200, reply.code);
        assertFalse(reply.json().getBoolean("success"));
    }

    @Test
    public void environmentFollowsWebAdaptor() throws Exception {
        ensureSite();
        PortalEnvironment environment = attribute(PortalEnvironment.class);
        assertSuccess(post("/portaladmin/system/webadaptors/register", "webAdaptorURL",
                "http://wa.example.com:8081/portal", "machineName", "wa.example.com", "httpPort", "8081", "httpsPort", "8443"));
        // init must run again after the registration, because the environment keeps the values it
        // last computed.
        environment.init();
        assertEquals("wa.example.com", environment.getHostname());
        assertEquals(8081, environment.getHTTPPort());
        assertEquals(8443, environment.getHTTPSPort());
        assertTrue(environment.getProxyServerBaseUrl().contains("wa.example.com"));

        String id = list(get("/portaladmin/system/webadaptors")).getJSONObject(0).getString("id");
        assertSuccess(post("/portaladmin/system/webadaptors/" + id + "/unregister"));
        // With no web adaptor left, the host falls back to the local fully qualified name and the
        // HTTP port to 7080.
        environment.init();
        assertEquals(IPUtil.getFQLocalHost(), environment.getHostname());
        assertEquals(7080, environment.getHTTPPort());
    }

    @Test
    public void distributedCache() throws Exception {
        ensureSite();
        restartWebApp(); // the listener makes the cache only when the site is initialized
        PortalDistributedHashImpl cache = (PortalDistributedHashImpl) attribute(PortalCacheManager.class).cache;
        cache.set("a", "one");
        cache.set("b", 60, "two");
        assertEquals("one", cache.get("a"));
        // Starting from nothing, incr by 5 returns 5, and incr by 3 then returns 8, which the
        // cache keeps as the string "8".
        assertEquals(5L, cache.incr("n", 5, 0L, 60));
        assertEquals(8L, cache.incr("n", 3, 0L, 60));
        assertEquals("8", cache.get("n"));
        cache.set("word", "eight");
        assertEquals(3L, cache.incr("word", 3, 0L, 60)); // not a number: the given value comes back
        cache.delete("a");
        assertNull(cache.get("a"));
        // clear also removes entries that were set with an expiry.
        cache.clear();
        assertNull(cache.get("b"));
    }

    @Test
    public void licenceAndProConfigRefuse() throws Exception {
        PortalLicenseManager licenseManager = attribute(PortalLicenseManager.class);
        assertFalse(licenseManager.isLicenseValid());
        assertNull(licenseManager.getPrivateKeyForSigningLicenses());
        // No key is available for the entitlements provider either, and the pro config is never
        // registered.
        assertNull(licenseManager.getPublicKeyForEntitlementsSignatureVerification(PortalGatewayListener.ENTITLEMENTS_PROVIDER));
        assertNull(attribute(GWProConfigPortalImpl.class));
    }
}
