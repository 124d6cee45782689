/*
 * Models one web adaptor as a value object with JSON conversion. fromJSON and toJSON share the
 * same keys, so toJSON output reads back to the same field values through fromJSON. Only the
 * description and the two ports can change after construction.
 */
package com.esri.arcgis.portal.admin.core.system;

import java.util.UUID;

import org.json.JSONObject;

/** A web adaptor registered with the site: the public URL that fronts the portal. */
public class WebAdaptor {

    private final String id;
    private final String machineName;
    private final String machineIP;
    private final String url;
    private String description;
    private int httpPort;
    private int httpsPort;

    /** A new web adaptor; it gets a new id. */
    public WebAdaptor(String url, String machineName, String machineIP) {
        // A random UUID string becomes the id, the description starts null, and both ports start
        // at 0, the same value fromJSON gives a missing port.
        this(UUID.randomUUID().toString(), machineName, machineIP, null, url, 0, 0);
    }

    public WebAdaptor(String id, String machineName, String machineIP, String description, String url,
            int httpPort, int httpsPort) {
        this.id = id;
        this.machineName = machineName;
        this.machineIP = machineIP;
        this.description = description;
        this.url = url;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    static WebAdaptor fromJSON(JSONObject json) {
        // Only id is required: getString throws JSONException when it is missing, while the other
        // fields fall back to null or, for the ports, to 0.
        return new WebAdaptor(json.getString("id"), json.optString("machineName", null),
                json.optString("machineIP", null), json.optString("description", null),
                json.optString("webAdaptorURL", null), json.optInt("httpPort"), json.optInt("httpsPort"));
    }

    public JSONObject toJSON() {
        // JSONObject.put drops a key whose value is null, so a null description or machine field
        // is left out and reads back as null.
        return new JSONObject().put("id", id).put("machineName", machineName).put("machineIP", machineIP)
                .put("webAdaptorURL", url).put("description", description)
                .put("httpPort", httpPort).put("httpsPort", httpsPort);
    }

    public String getId() {
        return id;
    }

    public String getURL() {
        return url;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
