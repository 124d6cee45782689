/*
 * Parses the JSON text when constructed; malformed text throws the library's JSON exception.
 */
package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/** The server's REST self description. */
public class ServerRestSelfJson extends JSONObject {

    public ServerRestSelfJson(String json) {
        super(json);
    }
}
