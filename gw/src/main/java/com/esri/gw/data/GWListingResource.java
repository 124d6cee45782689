/*
 * Holds a marketplace listing's item, built by fromJSON from the nested item id.
 */
package com.esri.gw.data;

import org.json.JSONObject;

/** A marketplace listing: {"item":{"id":..}}. */
public class GWListingResource {

    private final GWItem item;

    public GWListingResource(GWItem item) {
        this.item = item;
    }

    public GWItem getItem() {
        return item;
    }

    /**
     * A missing "item" object or "id" value makes the org.json getters throw JSONException.
     */
    public static GWListingResource fromJSON(JSONObject jo) {
        return new GWListingResource(new GWItem(jo.getJSONObject("item").getString("id")));
    }
}
