/*
 * Parses the JSON text when constructed; malformed text throws the library's JSON exception.
 */
package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/** The server's admin info. */
public class ServerAdminInfoJson extends JSONObject {

    public ServerAdminInfoJson(String json) {
        super(json);
    }
}
