/*
 * Caches the site's security config, which init() refreshes. The field is volatile, so the value
 * init sets is visible to other threads, and it stays null until init runs on an initialized site.
 */
package com.esri.gw.security;

import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

/** Provides the site's identity stores: they are held by the site's security config. */
public class GWIdentityStoreProviderImpl {

    private volatile SecurityConfig securityConfig;

    /** Reloads the security config holding the identity stores (null while the site is not initialized). */
    public void init() {
        SiteManager sm = SiteManager.getInstance();
        securityConfig = sm.isSiteInitialized() ? sm.getSiteSecurityManager().getSecurityConfig() : null;
    }
}
