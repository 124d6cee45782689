/*
 * Turns a resource's result or exception into an HTTP response. A subclass puts its result, or a
 * Throwable, in a JspObject. buildResponse converts it to JSON and picks the status. It then sends
 * either that JSON or an HTML page showing the same JSON under breadcrumb links, as the f
 * parameter read through BaseContext decides.
 */
package com.esri.arcgis.portal.admin.rest;

import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.admin.rest.util.RequestUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JspObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Base of the admin resources: request format, input checks and the JSON or HTML response. */
public abstract class AdminBaseResource {

    /**
     * Injected by JAX-RS; when it is null getFormat answers HTML, the only branch of buildResponse
     * that does not read it.
     */
    @Context
    protected HttpServletRequest httpServletRequest;

    protected final BaseContext baseContext = new BaseContext();

    /**
     * An inner class, so getFormat reads the enclosing resource's request each time.
     */
    public class BaseContext {
        private final JspObject jspObject = new JspObject();

        public JspObject getJspObject() {
            return jspObject;
        }

        /** f=json or f=pjson asks for JSON, anything else for HTML. */
        public Format getFormat() {
            String f = httpServletRequest == null ? null : httpServletRequest.getParameter("f");
            return "json".equalsIgnoreCase(f) || "pjson".equalsIgnoreCase(f) ? Format.JSON : Format.HTML;
        }
    }

    public void buildResourceBreadcrumbs() {
    }

    protected String sanitize(String value) {
        return RequestUtil.xssSanitize(value);
    }

    /** Bad input is an IllegalArgumentException, which the error response maps to 400. */
    protected void assertAlphaNumericStrings(String value, String fieldName) {
        // Null passes, and so does an empty string, since allMatch over no characters is true.
        // isLetterOrDigit also accepts non-ASCII letters and digits, so 'é1' passes while 'a_b'
        // gives a 400.
        if (value != null && !value.chars().allMatch(Character::isLetterOrDigit)) {
            throw new IllegalArgumentException("The field '" + fieldName + "' may hold only letters and digits.");
        }
    }

    /** The view URI is not used: HTML is one plain page around the same JSON. */
    protected Response.ResponseBuilder buildResponse(EntityTag tag, URI view, JspObject jspObject) {
        Object value = jspObject.getObject();
        int status = 200;
        Object json;
        if (value instanceof Throwable) {
            Throwable e = (Throwable) value;
            status = statusOf(e);
            List<String> details = e instanceof HttpException ? ((HttpException) e).getDetails() : null;
            // Falls back to toString for an exception without a message, so the error always has
            // text.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            json = AdminMacros.createJSONErrorObject(message, status,
                    details == null ? null : details.toArray(new String[0]));
        } else {
            try {
                json = toJson(value);
            } catch (InvocationTargetException e) {
                // When a toJSON method throws, its cause replaces the result in the caller's
                // JspObject and the method runs again, now taking the Throwable branch.
                jspObject.setObject(e.getCause());
                return buildResponse(tag, view, jspObject);
            }
        }
        Response.ResponseBuilder builder;
        if (baseContext.getFormat() == Format.JSON) {
            boolean pretty = "pjson".equalsIgnoreCase(httpServletRequest.getParameter("f"));
            builder = Response.status(status).type("application/json;charset=UTF-8").entity(text(json, pretty));
        } else {
            // The HTML page always shows indented JSON, escaped inside a pre element.
            builder = Response.status(status).type("text/html;charset=UTF-8").entity(page(jspObject, text(json, true)));
        }
        return tag == null ? builder : builder.tag(tag);
    }

    protected Response.ResponseBuilder buildErrorResponse(JspObject jspObject) {
        return buildResponse(null, null, jspObject);
    }

    private static int statusOf(Throwable e) {
        // Checked first, so a not-found always answers 404. An HttpException carries its own code,
        // an IllegalArgumentException from the input checks gives 400, and anything else gives
        // 500.
        if (e instanceof ResourceNotFoundException) {
            return 404;
        }
        if (e instanceof HttpException) {
            return ((HttpException) e).getErrorCode();
        }
        return e instanceof IllegalArgumentException ? 400 : 500;
    }

    /** A JSON value as it is, another object through its toJSON() when it has one. */
    private static Object toJson(Object value) throws InvocationTargetException {
        if (value == null) {
            return new JSONObject();
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        try {
            // getMethod finds only a public no-argument toJSON; without one the value goes to
            // JSONObject.wrap as it is, and the same happens when the method cannot be accessed.
            Method m = value.getClass().getMethod("toJSON");
            return JSONObject.wrap(m.invoke(value));
        } catch (NoSuchMethodException | IllegalAccessException e) {
            return JSONObject.wrap(value);
        }
    }

    private static String text(Object json, boolean pretty) {
        if (json instanceof JSONObject) {
            return pretty ? ((JSONObject) json).toString(2) : json.toString();
        }
        if (json instanceof JSONArray) {
            return pretty ? ((JSONArray) json).toString(2) : json.toString();
        }
        return JSONObject.valueToString(json);
    }

    private static String page(JspObject jspObject, String json) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Portal Administration</title></head><body>\n<div>");
        String sep = "";
        // Breadcrumbs map link target to label and are shown in the map's order, separated by an
        // escaped >.
        for (Map.Entry<String, String> crumb : jspObject.getBreadcrumbs().entrySet()) {
            sb.append(sep).append("<a href=\"").append(escape(crumb.getKey())).append("\">")
                    .append(escape(crumb.getValue())).append("</a>");
            sep = " &gt; ";
        }
        return sb.append("</div>\n<pre>").append(escape(json)).append("</pre>\n</body></html>\n").toString();
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        // & is replaced first so the entities added after it are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
