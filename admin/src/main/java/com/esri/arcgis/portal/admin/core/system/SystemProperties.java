/*
 * A JSONObject built from the given JSON text, adding no behavior; malformed text fails in
 * JSONObject's own constructor.
 */
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

/** The site's system properties: a free JSON object of named settings. */
public class SystemProperties extends JSONObject {

    public SystemProperties(String json) {
        super(json);
    }
}
