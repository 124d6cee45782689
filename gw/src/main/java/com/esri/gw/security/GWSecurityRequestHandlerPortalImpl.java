/*
 * Keeps the site's security config properties, which init() replaces as a whole. Until then, or
 * while the site is not initialized or has no properties, it holds an empty JSONObject and never
 * null.
 */
package com.esri.gw.security;

import com.esri.arcgis.portal.admin.core.site.SiteManager;

import org.json.JSONObject;

/** Handles the gateway's security settings: the properties of the site's security config. */
public class GWSecurityRequestHandlerPortalImpl {

    public static boolean s;

    private volatile JSONObject properties = new JSONObject();

    /** Reloads the security config's properties (empty while the site is not initialized). */
    public void init() {
        SiteManager sm = SiteManager.getInstance();
        JSONObject p = sm.isSiteInitialized() ? sm.getSiteSecurityManager().getSecurityConfig().getProperties() : null;
        properties = p != null ? p : new JSONObject();
    }
}
