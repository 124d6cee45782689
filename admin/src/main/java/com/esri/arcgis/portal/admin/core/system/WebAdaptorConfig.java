/*
 * Wraps a JSON object of shared web adaptor settings.
 */
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

/** The settings shared by all web adaptors of the site, among them the key they sign with. */
public class WebAdaptorConfig {

    static final String SHARED_KEY = "sharedKey";

    private final JSONObject json;

    WebAdaptorConfig(JSONObject json) {
        this.json = json;
    }

    public static WebAdaptorConfig fromJSONString(String json) {
        return new WebAdaptorConfig(new JSONObject(json));
    }

    public String getSharedKey() {
        // Null when the key is absent.
        return json.optString(SHARED_KEY, null);
    }

    public JSONObject toJSON() {
        // Returns the wrapped object itself, so edits to it change what getSharedKey returns.
        return json;
    }
}
