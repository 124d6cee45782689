/*
 * Writes a JSONObject as a UTF-8 application/json response body and flushes it, which commits the
 * response.
 */
package com.esri.gw.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class JSONUtil {

    /** Writes the object as the JSON body of the response. */
    public static void jsonObjectResponse(JSONObject jo, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // The type and encoding are set before getWriter, since a writer that was already obtained
        // keeps its encoding.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(jo.toString());
        response.getWriter().flush();
    }
}
