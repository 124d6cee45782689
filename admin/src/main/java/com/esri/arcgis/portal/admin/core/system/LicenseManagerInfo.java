/*
 * Wraps the licence manager's JSON settings, held as given; fromJSONString parses text and throws
 * org.json's JSONException on malformed input.
 */
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

/** Where the licence manager runs (JSON as given). */
public class LicenseManagerInfo {

    private final JSONObject json;

    LicenseManagerInfo(JSONObject json) {
        this.json = json;
    }

    public static LicenseManagerInfo fromJSONString(String json) {
        return new LicenseManagerInfo(new JSONObject(json));
    }

    public JSONObject toJSON() {
        return json;
    }
}
