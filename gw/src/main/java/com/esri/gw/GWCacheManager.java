/*
 * Defines a single operation that clears the gateway's caches, given the servlet request and
 * response plus the parsed GWRequest.
 */
package com.esri.gw;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The gateway's cache manager: clears and reloads its caches on request. */
public interface GWCacheManager {
    void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest);
}
