/*
 * Holds the site key and the encrypted password, and decrypts only inside getSitePassword. In JSON
 * the "sitePassword" key carries the encrypted text, so toJSON and fromJSON pass it through
 * without decrypting. A missing key gives a null field. toString prints that same JSON.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.portal.admin.rest.util.KeyUtil;

import org.json.JSONObject;

/** The site's identity: its key and its password (kept encrypted), the cluster credentials of its machines. */
public class SiteConfig {

    private final String siteKey;
    private final String encryptedPassword;

    public SiteConfig(String siteKey, String encryptedPassword) {
        this.siteKey = siteKey;
        this.encryptedPassword = encryptedPassword;
    }

    public String getSiteKey() {
        return siteKey;
    }

    /** The site password in clear text. */
    public String getSitePassword() {
        // Decrypts again on each call; the clear text is never stored in a field.
        return KeyUtil.decryptKey(encryptedPassword);
    }

    public JSONObject toJSON() {
        return new JSONObject().put("siteKey", siteKey).put("sitePassword", encryptedPassword);
    }

    public static SiteConfig fromJSON(JSONObject json) {
        return new SiteConfig(json.optString("siteKey", null), json.optString("sitePassword", null));
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
