/*
 * Parses a data item's JSON text when constructed, and reads fields with the lenient opt methods,
 * so a missing "type" or "provider" gives an empty string rather than an error. The enums list
 * type and store names, but the getters return raw strings that are never checked against them.
 * Info always wraps a non-null object, so getDsFeature() returns an empty string both when "info"
 * is absent and when its "dsFeature" key is absent.
 */
package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/** A data item registered with a server. */
public class ServerDataItemJson extends JSONObject {

    public enum ItemType {
        folder, cloudStore, rasterStore, egdb, nosql
    }

    public enum DataItemStoreTypes {
        spatioTemporal
    }

    public ServerDataItemJson(String json) {
        super(json);
    }

    public String getType() {
        return optString("type");
    }

    public String getProvider() {
        return optString("provider");
    }

    public Info getInfo() {
        return new Info(optJSONObject("info"));
    }

    /** The item's info block. */
    public static class Info {
        private final JSONObject info;

        Info(JSONObject info) {
            // A missing "info" block becomes an empty object, so callers never need a null check.
            this.info = info == null ? new JSONObject() : info;
        }

        public String getDsFeature() {
            return info.optString("dsFeature");
        }
    }
}
