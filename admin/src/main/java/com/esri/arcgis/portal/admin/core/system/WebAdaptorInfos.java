/*
 * Serializes a list of web adaptors into one JSON object, each through its own toJSON, in list
 * order, under a key the caller chooses.
 */
package com.esri.arcgis.portal.admin.core.system;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The list of web adaptors as one JSON object: the list under the given key. */
public class WebAdaptorInfos {

    private final List<WebAdaptor> adaptors;
    private final String key;

    public WebAdaptorInfos(List<WebAdaptor> adaptors, String key) {
        this.adaptors = adaptors;
        this.key = key;
    }

    public JSONObject toJSON() {
        JSONArray list = new JSONArray();
        for (WebAdaptor adaptor : adaptors) {
            list.put(adaptor.toJSON());
        }
        // An empty list gives the key mapped to an empty array.
        return new JSONObject().put(key, list);
    }
}
