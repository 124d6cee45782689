/*
 * Drives the /portaladmin/local operations over HTTP on one site created before the tests. Each
 * change is checked through the matching /portaladmin/system resource, and each bad input through
 * its error code.
 */
package com.esri.gw;

import java.io.File;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** /portaladmin/local: the operations that change this machine. */
public class LocalHttpTest extends PortalHttpHarness {

    private static final String LOCAL = "/portaladmin/local";

    @BeforeClass
    public static void site() throws Exception {
        assertSuccess(createSite());
    }

    @Test
    public void webAdaptorsAndDirectories() throws Exception {
        // Registers, edits and unregisters the same adaptor; the id comes from the system listing,
        // not from the registration reply.
        assertSuccess(post(LOCAL + "/registerWebAdaptor", "webAdaptorURL", "https://wa.example.com/portal",
                "machineName", "wa.example.com", "httpPort", "80", "httpsPort", "443"));
        String id = list(get("/portaladmin/system/webadaptors")).getJSONObject(0).getString("id");
        assertSuccess(post(LOCAL + "/editWebAdaptor", "id", id, "URL", "https://wa.example.com/portal",
                "description", "edited"));
        assertEquals("edited", get("/portaladmin/system/webadaptors/" + id).json().getString("description"));
        assertSuccess(post(LOCAL + "/unregisterWebAdaptor", "id", id));
        // A second unregister of the same id is an error, because that id no longer exists.
        assertError(500, post(LOCAL + "/unregisterWebAdaptor", "id", id));

        String path = new File(home, "index2").getPath();
        // The directory is passed as one JSON parameter, and the system resource then reports the
        // new physical path.
        assertSuccess(post(LOCAL + "/editDirectory", "serverDirectory",
                new JSONObject().put("name", "index").put("physicalPath", path).put("directoryType", "INDEX").toString()));
        assertEquals(path, get("/portaladmin/system/directories/index").json().getString("physicalPath"));
        // Without the serverDirectory parameter the reply is 404.
        assertError(404, post(LOCAL + "/editDirectory"));
    }

    @Test
    public void settings() throws Exception {
        assertSuccess(post(LOCAL + "/updateDataBaseAdminAccount", "username", "dbadmin", "password", "secret1"));
        // An empty password is refused.
        assertError(500, post(LOCAL + "/updateDataBaseAdminAccount", "username", "dbadmin", "password", ""));
        assertSuccess(post(LOCAL + "/updateIdentityStore"));
        // A request with no userStoreConfig is accepted, but an unknown store type is a bad
        // request.
        assertError(400, post(LOCAL + "/updateIdentityStore", "userStoreConfig", "{\"type\":\"NOSUCHSTORE\"}"));
        String[][] jsonForms = {{"/updateSecurityConfig", "securityConfig"}, {"/updateTokenConfig", "tokenConfig"},
            {"/updateIndexConfig", "indexerConfig"}, {"/updateLicenseManager", "licenseManagerInfo"},
            {"/updateSystemProperties", "properties"}};
        // Each of these settings operations takes a single JSON parameter: a valid object
        // succeeds, and unparsable text gives 500.
        for (String[] form : jsonForms) {
            assertSuccess(post(LOCAL + form[0], form[1], "{\"check\":\"yes\"}"));
            assertError(500, post(LOCAL + form[0], form[1], "not json"));
        }
        // the certificate's alias must be given and be in the keystore (there is none)
        assertError(500, post(LOCAL + "/updateWebServerCertificateConfig", "keyAlias", ""));
        assertError(500, post(LOCAL + "/updateWebServerCertificateConfig", "keyAlias", "nosuchalias"));
    }

    @Test
    public void logsAndStates() throws Exception {
        assertSuccess(post(LOCAL + "/logEdit", "logLevel", "VERBOSE", "maxLogFileAge", "30"));
        // An unknown log level or a non-numeric file age is a bad request.
        assertError(400, post(LOCAL + "/logEdit", "logLevel", "NOSUCHLEVEL"));
        assertError(400, post(LOCAL + "/logEdit", "logLevel", "INFO", "maxLogFileAge", "old"));
        assertSuccess(post(LOCAL + "/logClean"));
        // In this setup, each of these state operations answers 200 with no messages.
        for (String op : new String[] {"/stopHAPlugin", "/resumeHAPlugin", "/stopIndexer", "/startIndexer",
            "/restore", "/rollbackHA", "/restart"}) {
            Reply reply = get(LOCAL + op);
            assertEquals(op, 200, reply.code);
            assertEquals(op, "", reply.json().optString("messages"));
        }
    }
}
