/*
 * Holds mutable state with chained setters and validates nothing, so both values stay null until
 * they are set.
 */
package com.esri.arcgis.portal.admin.core;

/** A token and the referer it was issued for, sent with each call to a server. */
public class AccessInfo {
    private String token;
    private String referer;

    public AccessInfo setToken(String token) {
        this.token = token;
        return this;
    }

    public AccessInfo setReferer(String referer) {
        this.referer = referer;
        return this;
    }

    public String getToken() {
        return token;
    }

    public String getReferer() {
        return referer;
    }
}
