/*
 * Tests how AdminBaseResource builds success and error responses, using a subclass whose servlet
 * request is a dynamic proxy that answers only getParameter("f"). The f value picks the output:
 * "json" or "pjson" gives a JSON body and null gives an HTML page. Each error test puts an
 * exception into the page's JspObject and checks the HTTP status, the body fields and the
 * escaping. A last test covers the integer and time parsers in AdminMacros and LogResource and
 * RequestUtil.xssSanitize.
 */
package com.esri.arcgis.portal.admin.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.rest.log.LogResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.admin.rest.util.RequestUtil;
import com.esri.commons.web.rest.JspObject;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.junit.Test;

public class AdminBaseResourceTest {

    static class TestResource extends AdminBaseResource {
        TestResource(String f) {
            // The proxy returns f for getParameter("f") and null for every other call; the &&
            // short-circuit means a[0] is only read for getParameter. A proxied method with a
            // primitive return type would throw NullPointerException on that null.
            httpServletRequest = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {HttpServletRequest.class},
                    (p, m, a) -> m.getName().equals("getParameter") && "f".equals(a[0]) ? f : null);
        }

        /**
         * Puts the object in as the page's error and builds the error response, as a resource
         * would after a failure.
         */
        Response error(Object error) {
            baseContext.getJspObject().setObject(error);
            return buildErrorResponse(baseContext.getJspObject()).build();
        }
    }

    public static class Item {
        public JSONObject toJSON() {
            return new JSONObject().put("id", "a1");
        }
    }

    /**
     * Assumes the entity is a JSON string, which holds for the json and pjson formats.
     */
    private static JSONObject body(Response r) {
        return new JSONObject((String) r.getEntity());
    }

    @Test
    public void errorResponseCarriesTheStatusOfTheException() {
        TestResource res = new TestResource("json");
        // A ResourceNotFoundException maps to HTTP 404 with status "error" and code 404 in the
        // body.
        Response r = res.error(new ResourceNotFoundException());
        assertEquals(404, r.getStatus());
        assertEquals("error", body(r).getString("status"));
        assertEquals(404, body(r).getInt("code"));

        // The messages array holds the exception message first, then its details:
        // ["bad","detail"].
        r = res.error(new BadRequestException("bad", null, new String[] {"detail"}));
        assertEquals(400, r.getStatus());
        assertEquals("[\"bad\",\"detail\"]", body(r).getJSONArray("messages").toString());

        // Any other exception maps to 500, with its message as the first entry.
        r = res.error(new IllegalStateException("broken"));
        assertEquals(500, r.getStatus());
        assertEquals("broken", body(r).getJSONArray("messages").getString(0));

        try {
            // The "<" and ">" in "admin<x>" make the check throw IllegalArgumentException, which
            // the error response maps to 400.
            res.assertAlphaNumericStrings("admin<x>", "username");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(400, res.error(e).getStatus());
        }
        res.assertAlphaNumericStrings("admin1", "username");
    }

    @Test
    public void htmlPageShowsEscapedJsonAndBreadcrumbs() {
        // With no f the response is an HTML page: breadcrumbs become links, and the message
        // appears inside <pre> as &lt;b&gt;, never as raw <b>.
        TestResource res = new TestResource(null);
        res.baseContext.getJspObject().getBreadcrumbs().put("/portaladmin/site", "Site");
        Response r = res.error(new IllegalStateException("<b>"));
        assertEquals(500, r.getStatus());
        assertTrue(r.getMetadata().getFirst("Content-Type").toString().startsWith("text/html"));
        String html = (String) r.getEntity();
        assertTrue(html, html.contains("<a href=\"/portaladmin/site\">Site</a>"));
        assertTrue(html, html.contains("<pre>") && html.contains("&lt;b&gt;") && !html.contains("<b>"));
    }

    @Test
    public void jsonResponseUsesToJsonAndTag() {
        TestResource res = new TestResource("pjson");
        JspObject page = res.baseContext.getJspObject();
        page.setObject(new Item());
        // The body comes from Item.toJSON, and the ETag given here is sent back in the ETag
        // header.
        Response r = res.buildResponse(new EntityTag("t1"), null, page).build();
        assertEquals(200, r.getStatus());
        assertEquals("a1", body(r).getString("id"));
        assertEquals(new EntityTag("t1"), r.getMetadata().getFirst("ETag"));
    }

    @Test
    public void numberParametersAndSanitize() {
        // An empty value yields the default (90) and "7" parses to 7; an empty time gives null and
        // epoch milliseconds parse to a Long. Non-numeric text ("ten", "yesterday") must throw
        // IllegalArgumentException.
        assertEquals(90, AdminMacros.getValidInteger("", "age", 90));
        assertEquals(7, AdminMacros.getValidInteger("7", "age", 90));
        assertNull(LogResource.getValidatedTime("", "startTime"));
        assertEquals(Long.valueOf(1700000000000L), LogResource.getValidatedTime("1700000000000", "startTime"));
        for (Runnable bad : new Runnable[] {() -> AdminMacros.getValidInteger("ten", "age", 90),
                () -> LogResource.getValidatedTime("yesterday", "startTime")}) {
            try {
                bad.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // The sanitized text must no longer contain a <script opening.
        String clean = RequestUtil.xssSanitize("hi<script>alert(1)</script>");
        assertTrue(clean, !clean.contains("<script"));
    }
}
