package com.esri.gw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/** Runs this module's web app (src/main/webapp, test classpath) in Jetty on a free loopback port, once per test class. */
public abstract class PortalHttpHarness {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    protected static File home;
    private static Server server;
    private static WebAppContext webapp;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        home = TMP.newFolder("portal-home");
        System.setProperty("portal.home", home.getPath());
        System.clearProperty("portal.stop.port"); // stop requests only log
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        webapp = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/");
        webapp.setParentLoaderPriority(true); // share the test's classes and singletons
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    protected static void restartWebApp() throws Exception {
        webapp.stop();
        webapp.start();
    }

    /** The object the web app keeps under the class's name (PortalGatewayListener). */
    protected static <T> T attribute(Class<T> type) {
        return type.cast(webapp.getServletContext().getAttribute(type.getName()));
    }

    protected static void assertSuccess(Reply reply) {
        assertEquals(reply.toString(), 200, reply.code);
        assertEquals(reply.toString(), "success", reply.json().getString("status"));
    }

    /** An error object with the given HTTP status. */
    protected static void assertError(int code, Reply reply) {
        assertEquals(reply.toString(), code, reply.code);
        assertEquals(reply.toString(), "error", reply.json().getString("status"));
    }

    /** The list that a list resource answers under its (hidden, blank) key. */
    protected static JSONArray list(Reply reply) {
        JSONObject json = reply.json();
        return json.getJSONArray(json.keys().next());
    }

    /** The reply of one call: status and body. */
    public static final class Reply {
        public final int code;
        public final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public JSONObject json() {
            return new JSONObject(body);
        }

        @Override
        public String toString() {
            return code + " " + body;
        }
    }

    /** GET of an admin path with f=json added. */
    protected static Reply get(String path) throws IOException {
        return call("GET", path + (path.contains("?") ? "&" : "?") + "f=json", null);
    }

    /** POST of a form to an admin path (f=json in the query); args are name, value pairs. */
    protected static Reply post(String path, String... nameValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        return call("POST", path + "?f=json", form.toString());
    }

    protected static Reply call(String method, String path, String form) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        con.setRequestMethod(method);
        con.setInstanceFollowRedirects(false);
        if (form != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = con.getResponseCode();
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream s = in) {
                s.transferTo(body);
            }
        }
        return new Reply(code, body.toString(StandardCharsets.UTF_8));
    }

    /** Creates the site over HTTP, with its content in home/content; returns the reply. */
    protected static Reply createSite() throws IOException {
        return post("/portaladmin/createNewSite", "username", "admin", "password", "secret123", "fullname", "Site Admin",
                "email", "admin@example.com", "contentDir", new File(home, "content").getPath());
    }
}
