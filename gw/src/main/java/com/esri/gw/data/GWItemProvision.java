/*
 * Holds a mutable record of one provision with a JSON round trip; GWContent keeps one per
 * purchaser account inside an item's provisions document. The entitlements and their signature are
 * set together and written only when non-null, so a provision without them reads back with both
 * null.
 */
package com.esri.gw.data;

import org.json.JSONObject;

/** An item provisioned to a purchasing account, with the org entitlements applied to it (if any). */
public class GWItemProvision {

    private String accountId;
    private String purchaserAccountId;
    private String provisionedItemId;
    private GWItemOrgEntitlements orgEntitlements;
    private GWItemOrgEntitlementSignature entitlementsSignature;

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPurchaserAccountId() {
        return purchaserAccountId;
    }

    public void setPurchaserAccountId(String purchaserAccountId) {
        this.purchaserAccountId = purchaserAccountId;
    }

    public void setProvisionedItemId(String provisionedItemId) {
        this.provisionedItemId = provisionedItemId;
    }

    /**
     * Both are replaced in one call, so the entitlements and the signature they were verified with
     * stay paired.
     */
    public void setOrgEntitlements(GWItemOrgEntitlements orgEntitlements, GWItemOrgEntitlementSignature signature) {
        this.orgEntitlements = orgEntitlements;
        this.entitlementsSignature = signature;
    }

    public JSONObject toJSON() {
        // org.json's put with a null value stores no key, so a null id is left out and reads back
        // as null in fromJSON.
        JSONObject jo = new JSONObject().put("accountId", accountId).put("purchaserAccountId", purchaserAccountId)
                .put("provisionedItemId", provisionedItemId);
        if (orgEntitlements != null) {
            jo.put("orgEntitlements", orgEntitlements.toJSON());
        }
        if (entitlementsSignature != null) {
            jo.put("entitlementsSignature", entitlementsSignature.toJSON());
        }
        return jo;
    }

    public static GWItemProvision fromJSON(JSONObject jo) {
        GWItemProvision p = new GWItemProvision();
        // optString with a null default turns an absent key back into null.
        p.accountId = jo.optString("accountId", null);
        p.purchaserAccountId = jo.optString("purchaserAccountId", null);
        p.provisionedItemId = jo.optString("provisionedItemId", null);
        // optJSONObject gives null when the key is absent or not an object, and the matching field
        // then stays null.
        JSONObject ents = jo.optJSONObject("orgEntitlements");
        JSONObject sig = jo.optJSONObject("entitlementsSignature");
        p.orgEntitlements = ents == null ? null : GWItemOrgEntitlements.fromJson(ents);
        p.entitlementsSignature = sig == null ? null : GWItemOrgEntitlementSignature.fromJSON(sig);
        return p;
    }
}
