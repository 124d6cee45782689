/*
 * Each getter rebuilds its path from getPortalHomeDir on every call, and nothing is cached.
 * Setting or clearing portal.home, as the tests do, therefore moves every folder at once.
 */
package com.esri.arcgis.portal.util;

import java.io.File;

/** Folders of the portal, all under one home folder (system property, else environment, else user home). */
public class PathFinder {

    public static String getPortalHomeDir() {
        String home = System.getProperty("portal.home");
        // Only an unset property falls through to the environment variable.
        if (home == null) {
            home = System.getenv("PORTAL_HOME");
        }
        // For example, with neither setting present and user.home at /home/u, the home is
        // /home/u/portal on Unix-like systems.
        return home != null ? home : System.getProperty("user.home") + File.separator + "portal";
    }

    public static String getConfigDir() {
        return getPortalHomeDir() + File.separator + "config";
    }

    public static String getTemplateDir() {
        return getPortalHomeDir() + File.separator + "templates";
    }

    public static String getSSLDir() {
        return getPortalHomeDir() + File.separator + "ssl";
    }

    // The flag chooses nothing here: there is one tokenized folder.
    public static String getTokenizedFilesDir(boolean unused) {
        return getPortalHomeDir() + File.separator + "tokenized";
    }

    public static String getGwConfigPropertiesFilePath() {
        return getConfigDir() + File.separator + "gw-config.properties";
    }

    public static String getGWConfigPortalXmlFilePath() {
        return getConfigDir() + File.separator + "gw-config-portal.xml";
    }
}
