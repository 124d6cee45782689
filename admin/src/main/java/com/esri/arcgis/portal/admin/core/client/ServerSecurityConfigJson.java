/*
 * Parses the JSON text when constructed; malformed text throws the library's JSON exception as it
 * does so.
 */
package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/** The server's security configuration. */
public class ServerSecurityConfigJson extends JSONObject {

    public ServerSecurityConfigJson(String json) {
        super(json);
    }
}
