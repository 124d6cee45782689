package com.esri.gw;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** /portaladmin/system: directories, web adaptors and content. */
public class SystemHttpTest extends PortalHttpHarness {

    private static final String DIRS = "/portaladmin/system/directories";
    private static final String WAS = "/portaladmin/system/webadaptors";

    @BeforeClass
    public static void site() throws Exception {
        assertSuccess(createSite());
    }

    @Test
    public void directories() throws Exception {
        assertTrue(list(get(DIRS)).toString().contains("\"index\""));

        String path = new File(home, "extra").getPath();
        assertSuccess(post(DIRS + "/register", "name", "extra", "physicalPath", path, "directoryType", "INDEX"));
        assertError(400, post(DIRS + "/register", "name", "other", "physicalPath", path, "directoryType", "NOSUCHTYPE"));
        assertEquals(path, get(DIRS + "/extra").json().getString("physicalPath"));
        assertError(404, get(DIRS + "/nosuchdir"));

        String moved = new File(home, "moved").getPath();
        assertSuccess(post(DIRS + "/extra/edit", "physicalPath", moved, "description", "moved"));
        assertEquals(moved, get(DIRS + "/extra").json().getString("physicalPath"));
        assertTrue(new File(moved).isDirectory());
        assertError(404, post(DIRS + "/nosuchdir/edit", "physicalPath", moved));
    }

    @Test
    public void webAdaptors() throws Exception {
        assertEquals(0, list(get(WAS)).length());
        assertSuccess(post(WAS + "/register", "webAdaptorURL", "https://wa.example.com/portal", "machineName",
                "wa.example.com", "machineIP", "10.0.0.5", "httpPort", "80", "httpsPort", "443"));
        assertError(500, post(WAS + "/register", "webAdaptorURL", "", "machineName", "wa2.example.com"));
        JSONArray adaptors = list(get(WAS));
        assertEquals(1, adaptors.length());
        String id = adaptors.getJSONObject(0).getString("id");

        assertEquals("wa.example.com", get(WAS + "/" + id).json().getString("machineName"));
        assertEquals(404, get(WAS + "/nosuchid").json().getInt("code"));

        String sharedKey = get(WAS + "/config").json().getString("sharedKey");
        assertTrue(sharedKey.length() > 0);
        assertSuccess(post(WAS + "/config/update", "webAdaptorsConfig", "{\"sharedKey\":\"abc123\"}"));
        assertEquals("abc123", get(WAS + "/config").json().getString("sharedKey"));

        assertSuccess(post(WAS + "/" + id + "/edit", "machineName", "wa.example.com", "machineIP", "10.0.0.6",
                "URL", "https://wa.example.com/portal", "httpPort", "80", "httpsPort", "443"));
        assertEquals("10.0.0.6", get(WAS + "/" + id).json().getString("machineIP"));
        assertError(500, post(WAS + "/nosuchid/edit", "URL", "https://wa3.example.com/portal"));

        assertSuccess(post(WAS + "/" + id + "/unregister"));
        assertEquals(0, list(get(WAS)).length());
        assertError(500, post(WAS + "/" + id + "/unregister"));
    }

    @Test
    public void content() throws Exception {
        JSONObject content = get("/portaladmin/system/content").json();
        assertEquals(1, content.length());
    }
}
