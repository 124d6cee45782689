/*
 * Parses a stored app's JSON text into this type when constructed.
 */
package com.esri.arcgis.portal.admin.core.security.oauth;

import org.json.JSONObject;

/** A registered OAuth app (JSON). */
public class AppsInfo extends JSONObject {

    public AppsInfo(String json) {
        super(json);
    }
}
