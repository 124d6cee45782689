/*
 * Builds folder paths by appending a fixed name to PathFinder's home or config folder. Each call
 * reads the home again, so a changed portal.home property takes effect at once.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;

/** Log, config and statistics folders under the portal's home folder. */
public class PathLocator {

    public static String getDefaultLogHomeDir() {
        return PathFinder.getPortalHomeDir() + File.separator + "logs";
    }

    // The flag chooses nothing here: there is one config folder.
    public static String getEtcDir(boolean unused) {
        return PathFinder.getConfigDir();
    }

    public static String getDefaultStatsDir() {
        return PathFinder.getPortalHomeDir() + File.separator + "stats";
    }
}
