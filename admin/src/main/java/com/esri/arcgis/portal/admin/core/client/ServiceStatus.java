/*
 * Parses the JSON text when constructed; malformed text throws the library's JSON exception.
 */
package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/** The status of a server's service. */
public class ServiceStatus extends JSONObject {

    public ServiceStatus(String json) {
        super(json);
    }
}
