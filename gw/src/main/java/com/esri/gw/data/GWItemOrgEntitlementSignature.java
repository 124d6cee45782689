/*
 * Holds an immutable pair of entitlements text and signature. toJSON and fromJSON map them to the
 * "entitlements" and "signature" keys, and GWContent stores this form as an item's verified
 * record.
 */
package com.esri.gw.data;

import org.json.JSONObject;

/** An entitlements text with the signature it was verified against. */
public class GWItemOrgEntitlementSignature {

    private final String entitlementString;
    private final String signature;

    public GWItemOrgEntitlementSignature(String entitlementString, String signature) {
        this.entitlementString = entitlementString;
        this.signature = signature;
    }

    public String getEntitlementString() {
        return entitlementString;
    }

    public String getSignature() {
        return signature;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("entitlements", entitlementString).put("signature", signature);
    }

    public static GWItemOrgEntitlementSignature fromJSON(JSONObject jo) {
        // getString throws JSONException when either key is missing, so an incomplete record does
        // not load.
        return new GWItemOrgEntitlementSignature(jo.getString("entitlements"), jo.getString("signature"));
    }
}
