/*
 * Holds one provider account's entitlement list for SystemManager.getEntitlements and
 * putEntitlements.
 */
package com.esri.arcgis.portal.admin.core.system;

import java.util.List;

import org.json.JSONObject;

/** The entitlements kept for one provider account, not yet applied. */
public class EntitlementsInfo {

    /**
     * Held as given, not copied, so changes through getEntitlements show up here.
     */
    private final List<JSONObject> entitlements;

    EntitlementsInfo(List<JSONObject> entitlements) {
        this.entitlements = entitlements;
    }

    /** The entitlements; the list may be changed and handed back to {@code SystemManager.putEntitlements}. */
    public List<JSONObject> getEntitlements() {
        return entitlements;
    }
}
