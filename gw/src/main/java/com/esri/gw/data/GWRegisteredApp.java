/*
 * Holds the item id of a registered app and converts it to and from {"itemId":..} JSON, so toJSON
 * and fromJSON round-trip the id.
 */
package com.esri.gw.data;

import org.json.JSONObject;

/** An app registered for a provisioned item: {"itemId":..}. */
public class GWRegisteredApp {

    private final String itemId;

    public GWRegisteredApp(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("itemId", itemId);
    }

    /**
     * A missing itemId makes getString throw JSONException.
     */
    public static GWRegisteredApp fromJSON(JSONObject jo) {
        return new GWRegisteredApp(jo.getString("itemId"));
    }
}
