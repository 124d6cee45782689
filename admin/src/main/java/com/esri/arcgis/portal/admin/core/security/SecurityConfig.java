/*
 * Neither store config is ever null, because the constructor turns null into a built-in store.
 * properties is never null either, because setProperties turns null into an empty object. toJSON
 * and fromJSON use the keys userStoreConfig, groupStoreConfig and properties, so a stored config
 * reads back to the same shape.
 */
package com.esri.arcgis.portal.admin.core.security;

import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;

/** The site's security configuration: the user and group identity stores and free security properties. */
public class SecurityConfig {

    private final IdentityStoreConfig userStoreConfig;
    private final IdentityStoreConfig groupStoreConfig;
    /**
     * getProperties returns this same object, so changes made through it alter this config until
     * setProperties replaces it.
     */
    private JSONObject properties = new JSONObject();

    /** A null store config means the built-in store. */
    public SecurityConfig(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig) {
        this.userStoreConfig = userStoreConfig != null ? userStoreConfig : builtin();
        this.groupStoreConfig = groupStoreConfig != null ? groupStoreConfig : builtin();
    }

    static IdentityStoreConfig builtin() {
        return new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
    }

    /**
     * Both store objects are required, and getJSONObject throws when either is missing; properties
     * is optional.
     */
    static SecurityConfig fromJSON(JSONObject json) {
        SecurityConfig config = new SecurityConfig(
                IdentityStoreConfig.fromJSONString(json.getJSONObject("userStoreConfig").toString()),
                IdentityStoreConfig.fromJSONString(json.getJSONObject("groupStoreConfig").toString()));
        config.setProperties(json.optJSONObject("properties"));
        return config;
    }

    /**
     * Builds a fresh object on each call, but the properties object inside it is shared with this
     * config.
     */
    public JSONObject toJSON() {
        return new JSONObject().put("userStoreConfig", userStoreConfig.toJSON())
                .put("groupStoreConfig", groupStoreConfig.toJSON()).put("properties", properties);
    }

    public IdentityStoreConfig getUserStoreConfig() {
        return userStoreConfig;
    }

    public IdentityStoreConfig getGroupStoreConfig() {
        return groupStoreConfig;
    }

    /** The properties; never null. */
    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties != null ? properties : new JSONObject();
    }
}
