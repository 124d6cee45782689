/*
 * Wraps a JSON object exactly as given; toJSON returns that same object, not a copy, so changes
 * made to it show through the wrapper.
 */
package com.esri.gw.data;

import org.json.JSONObject;

/** The entitlements an organization holds for an item, as the licence provider gave them. */
public class GWItemOrgEntitlements {

    private final JSONObject json;

    /**
     * The constructor is private, so fromJson is the only way to create one.
     */
    private GWItemOrgEntitlements(JSONObject json) {
        this.json = json;
    }

    public static GWItemOrgEntitlements fromJson(JSONObject json) {
        return new GWItemOrgEntitlements(json);
    }

    public JSONObject toJSON() {
        return json;
    }
}
