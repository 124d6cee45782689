package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The site jobs at /portaladmin/: root, create, join, delete, export, import, backup info, health check. */
public class SiteHttpTest extends PortalHttpHarness {

    private static void ensureSite() throws Exception {
        if (!SiteManager.getInstance().isSiteConfigured()) {
            assertSuccess(createSite());
        }
    }

    @Test
    public void createAndDelete() throws Exception {
        if (SiteManager.getInstance().isSiteConfigured()) {
            assertSuccess(post("/portaladmin/deleteSite"));
        }
        assertEquals("error", get("/portaladmin/").json().getString("status"));
        assertEquals(500, get("/portaladmin/healthCheck").code);
        assertError(500, post("/portaladmin/createNewSite", "username", "", "password", "secret123"));
        assertError(400, post("/portaladmin/createNewSite", "username", "bad name!", "password", "secret123"));

        assertSuccess(createSite());
        assertTrue(get("/portaladmin/").body.contains(SiteManager.getInstance().getSiteKey()));
        assertError(500, createSite());
        assertSuccess(get("/portaladmin/healthCheck"));

        assertSuccess(post("/portaladmin/deleteSite"));
        assertEquals("error", get("/portaladmin/").json().getString("status"));
        assertError(500, post("/portaladmin/deleteSite"));
    }

    @Test
    public void exportAndImport() throws Exception {
        ensureSite();
        assertEquals("none", get("/portaladmin/backupRestoreInfo").json().getString("status"));
        File backups = TMP.newFolder();
        assertSuccess(post("/portaladmin/exportSite", "location", backups.getPath()));
        assertError(500, post("/portaladmin/exportSite", "location", ""));
        File[] archives = backups.listFiles();
        assertEquals(1, archives.length);
        assertEquals("export", get("/portaladmin/backupRestoreInfo").json().getString("operation"));

        String siteKey = SiteManager.getInstance().getSiteKey();
        assertSuccess(post("/portaladmin/importSite", "location", archives[0].getPath()));
        assertEquals(siteKey, SiteManager.getInstance().getSiteKey());
        assertError(500, post("/portaladmin/importSite", "location", new File(backups, "none.zip").getPath()));
    }

    @Test
    public void leaveAndJoin() throws Exception {
        ensureSite();
        String store = ConfigUtil.getContentStoreJson(new File(home, "content").getPath());
        assertSuccess(get("/portaladmin/local/deleteHA")); // this machine leaves the site
        assertEquals("error", get("/portaladmin/").json().getString("status"));

        assertError(500, post("/portaladmin/joinSite", "username", "admin", "password", "wrong1", "contentStoreJson", store));
        assertSuccess(post("/portaladmin/joinSite", "username", "admin", "password", "secret123", "contentStoreJson", store));
        assertTrue(SiteManager.getInstance().isStandbyMachine());
        assertError(500, post("/portaladmin/joinSite", "username", "admin", "password", "secret123", "contentStoreJson", store));
    }
}
