/*
 * Reads one app document per query from the config store, and the store keeps no state between
 * calls.
 */
package com.esri.arcgis.portal.admin.core.security.oauth;

import org.json.JSONObject;

import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;

/** The site's registered OAuth apps, one document each in the config store ({@value #APPS}/&lt;appId&gt;). */
public class OAuthAppsManager {

    static final String APPS = "security/oauthApps";

    /** The app, or null when it is unknown or (with {@code accountId}) belongs to another account. */
    public AppsInfo queryAppsInfo(String appId, String accountId) {
        // The id may hold only letters, digits, underscores and hyphens, so it can contain no "/"
        // or "." and always stays one key segment below APPS.
        if (appId == null || !appId.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        JSONObject doc = ConfigStoreFactory.getConfigStore().getDocument(APPS + "/" + appId);
        // A null accountId skips the ownership check. Otherwise the stored "accountId" must match
        // exactly, and a document without one reads as "" and so never matches.
        if (doc == null || (accountId != null && !accountId.equals(doc.optString("accountId")))) {
            return null;
        }
        // Re-parses the document's text, so the caller gets a separate copy of the stored object.
        return new AppsInfo(doc.toString());
    }
}
