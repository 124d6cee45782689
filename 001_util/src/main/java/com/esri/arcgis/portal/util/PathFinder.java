package com.esri.arcgis.portal.util;

import java.io.File;

/** Folders of the portal, all under one home folder (system property, else environment, else user home). */
public class PathFinder {

    public static final String HOME_PROPERTY = "portal.home";
    public static final String HOME_ENV = "PORTAL_HOME";

    public static String getPortalHomeDir() {
        String home = System.getProperty(HOME_PROPERTY);
        if (home == null || home.isEmpty()) {
            home = System.getenv(HOME_ENV);
        }
        if (home == null || home.isEmpty()) {
            home = System.getProperty("user.home") + File.separator + "portal";
        }
        return home;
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
