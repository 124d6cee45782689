/*
 * Parses the JSON text when constructed; malformed text throws the library's JSON exception.
 */
package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/** The server's REST info. */
public class ServerRestInfoJson extends JSONObject {

    public ServerRestInfoJson(String json) {
        super(json);
    }
}
