/*
 * Parses the JSON text when constructed; malformed text throws the library's JSON exception.
 */
package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/** The server site's mode. */
public class ServerSiteModeJson extends JSONObject {

    public ServerSiteModeJson(String json) {
        super(json);
    }
}
