/*
 * Parses the JSON text when constructed; the security manager stores the object unchanged.
 */
package com.esri.arcgis.portal.admin.core.security;

import org.json.JSONObject;

/** The token settings of this machine (JSON). */
public class TokenConfig extends JSONObject {

    public TokenConfig(String json) {
        super(json);
    }
}
