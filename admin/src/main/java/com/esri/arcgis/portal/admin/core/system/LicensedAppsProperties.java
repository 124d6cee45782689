/*
 * Builds a map of licensed apps from one config-store document, keyed by app id.
 */
package com.esri.arcgis.portal.admin.core.system;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;

/** The site's licensed apps: one document {appId: {"licenseType": ...}}. */
public final class LicensedAppsProperties {

    static final String DOCUMENT = "system/licensedApps";

    private LicensedAppsProperties() {
    }

    public static Map<String, LicensedAppInfo> getLicensedAppInfos() {
        // A TreeMap, so the apps come back sorted by id; a missing document gives an empty map.
        Map<String, LicensedAppInfo> apps = new TreeMap<>();
        JSONObject doc = ConfigStoreFactory.getConfigStore().getDocument(DOCUMENT);
        if (doc != null) {
            for (String appId : doc.keySet()) {
                // A missing "licenseType" or an unknown type name throws, since nothing here
                // catches errors.
                String type = doc.getJSONObject(appId).getString("licenseType");
                apps.put(appId, new LicensedAppInfo(LicenseType.valueOf(type)));
            }
        }
        return apps;
    }
}
