/*
 * Describes one machine of the site and converts it to and from JSON with the same three keys.
 */
package com.esri.arcgis.portal.admin.rest.machines;

import org.json.JSONObject;

/** A machine of the site (machines/<machineName>); role is "primary" or "standby". */
public class PortalMachine {

    /**
     * Role strings; a newly created site's own machine document carries PRIMARY, as
     * SiteManagerTest checks.
     */
    public static final String PRIMARY = "primary";
    public static final String STANDBY = "standby";

    private final String machineName;
    private final String adminURL;
    private final String role;

    public PortalMachine(String machineName, String adminURL, String role) {
        this.machineName = machineName;
        this.adminURL = adminURL;
        this.role = role;
    }

    public String getMachineName() {
        return machineName;
    }

    public JSONObject toJSON() {
        // JSONObject.put drops keys with null values, so null fields are left out and fromJSON
        // reads them back as null.
        return new JSONObject().put("machineName", machineName).put("adminURL", adminURL).put("role", role);
    }

    public static PortalMachine fromJSON(JSONObject json) {
        return new PortalMachine(json.optString("machineName", null), json.optString("adminURL", null),
            json.optString("role", null));
    }
}
