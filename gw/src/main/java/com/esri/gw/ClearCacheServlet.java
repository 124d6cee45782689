/*
 * Looks up the PortalCacheManager that PortalGatewayListener stored under its class name and hands
 * it the request, the response and a GWRequest built from the request. POST is routed through the
 * same path as GET.
 */
package com.esri.gw;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Hands clear-cache requests to the cache manager that PortalGatewayListener started. */
public class ClearCacheServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The listener sets this attribute unconditionally, even when the distributed cache did
        // not start.
        PortalCacheManager cacheManager = (PortalCacheManager) getServletContext().getAttribute(PortalCacheManager.class.getName());
        cacheManager.clearCache(request, response, new GWRequest(request));
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }
}
