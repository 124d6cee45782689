/*
 * Small helpers for servlet request handling: a case-insensitive parameter lookup, an empty-string
 * test, and the building of {"success","message"} replies.
 */
package com.esri.gw.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class GWUtil {

    /** The value of the request parameter whose name equals the given one, ignoring case; null when absent. */
    public static String getParamIgnoreCase(String name, HttpServletRequest request) {
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            // Names are scanned in the request's order and the first case-insensitive match wins,
            // so with both F and f present the earlier one is used; getParameter then gives that
            // parameter's first value.
            String n = names.nextElement();
            if (n.equalsIgnoreCase(name)) {
                return request.getParameter(n);
            }
        }
        return null;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** {"success":success,"message":message}; the message is left out when null. */
    public static JSONObject successJson(boolean success, String message) {
        JSONObject jo = new JSONObject();
        jo.put("success", success);
        jo.put("message", message);
        return jo;
    }
}
