/*
 * Keeps the security config at "security/config" and the token config at "security/token" in the
 * config store. Each site-wide update hands a lambda that calls its Local variant to
 * SystemManager.applyOnEachMachine, and the Local variant writes the document directly.
 * updateIdentityStoreLocal reads the current config before writing, so the existing properties
 * survive when the stores are swapped.
 */
package com.esri.arcgis.portal.admin.core.security;

import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.oauth.OAuthAppsManager;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.SystemManager;

/** The site's security and token config in its config store. */
public class SiteSecurityManager {

    static final String SECURITY_CONFIG = "security/config";
    static final String TOKEN_CONFIG = "security/token";

    /** The security config; built-in stores and no properties when none was set. */
    public SecurityConfig getSecurityConfig() {
        JSONObject doc = ConfigStoreFactory.getConfigStore().getDocument(SECURITY_CONFIG);
        // No stored document is treated as built-in user and group stores with empty properties.
        return doc == null ? new SecurityConfig(null, null) : SecurityConfig.fromJSON(doc);
    }

    public void updateSecurityConfig(SecurityConfig config) {
        SystemManager.applyOnEachMachine(() -> updateSecurityConfigLocal(config));
    }

    public void updateSecurityConfigLocal(SecurityConfig config) {
        ConfigStoreFactory.getConfigStore().putDocument(SECURITY_CONFIG, config.toJSON());
    }

    /** Refuses (HTTP 400) a config that is not JSON or names an unknown store type; empty means built-in. */
    public void validateIdentityConfig(String json) throws BadRequestException {
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            // Only parsing is tried, and the result is dropped. Any runtime failure from the
            // parser becomes a 400 that carries the parser's message and no details.
            IdentityStoreConfig.fromJSONString(json);
        } catch (RuntimeException e) {
            throw new BadRequestException("Invalid identity store configuration: " + e.getMessage(), e, null);
        }
    }

    public void updateIdentityStore(IdentityStoreConfig userConfig, IdentityStoreConfig groupConfig) {
        SystemManager.applyOnEachMachine(() -> updateIdentityStoreLocal(userConfig, groupConfig));
    }

    /** Replaces the identity stores; the security properties stay. */
    public void updateIdentityStoreLocal(IdentityStoreConfig userConfig, IdentityStoreConfig groupConfig) {
        SecurityConfig config = new SecurityConfig(userConfig, groupConfig);
        // The properties are read from the stored config before the write below replaces it;
        // reversing these steps would lose them.
        config.setProperties(getSecurityConfig().getProperties());
        updateSecurityConfigLocal(config);
    }

    /** Null means built-in, which must hold users; a directory store cannot be reached from here. */
    public void testIdentityStore(IdentityStoreConfig config1, IdentityStoreConfig config2) {
        // Both configs go through the same checks. With two built-in stores the users check runs
        // twice; the first non-built-in store throws at once.
        for (IdentityStoreConfig config : new IdentityStoreConfig[] {config1, config2}) {
            IdentityStoreType type = config == null ? IdentityStoreType.BUILTIN : config.getType();
            if (type != IdentityStoreType.BUILTIN) {
                throw new PortalException("Cannot test the " + type + " identity store: no directory server"
                        + " is reachable from this machine.");
            }
            // The check passes as long as at least one document exists under "users", whichever
            // user it is.
            if (ConfigStoreFactory.getConfigStore().getDocuments("users").isEmpty()) {
                throw new PortalException("The built-in identity store holds no users.");
            }
        }
    }

    public void updateTokenConfigurationLocal(TokenConfig config) {
        // TokenConfig is itself a JSONObject, so it is stored as given, replacing the previous
        // token document.
        ConfigStoreFactory.getConfigStore().putDocument(TOKEN_CONFIG, config);
    }

    public OAuthAppsManager getOAuthAppsManager() {
        // Returns a new instance on each call; the manager keeps no state of its own, because its
        // data lives in the config store.
        return new OAuthAppsManager();
    }
}
