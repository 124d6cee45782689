/*
 * Re-reads the properties file on every call, with no caching.
 */
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/** Settings of the admin service, read from the config folder's portal-admin.properties. */
public class AdminProperties {

    public static String get(String key) {
        Properties props = new Properties();
        // Any failure to open or parse the file gives null, which is the same result as an absent
        // key, so callers cannot tell the two apart.
        try (InputStream in = new FileInputStream(new File(PathFinder.getConfigDir(), "portal-admin.properties"))) {
            props.load(in);
        } catch (Exception e) {
            return null;
        }
        return props.getProperty(key);
    }
}
