/*
 * Keeps the site key read from SiteManager. Each init call reads it again and stores null when no
 * site is initialized; the field is volatile, so the newest value is visible to other threads.
 */
package com.esri.gw.account;

import com.esri.arcgis.portal.admin.core.site.SiteManager;

/** What the gateway knows of the portal it serves: the site's key (null while no site is initialized). */
public class GWInfo {

    private volatile String siteKey;

    /** Reloads the portal's info from the site. */
    public void init() {
        SiteManager sm = SiteManager.getInstance();
        siteKey = sm.isSiteInitialized() ? sm.getSiteKey() : null;
    }
}
