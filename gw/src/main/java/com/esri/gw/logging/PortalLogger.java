/*
 * Routes gateway log calls, either at a level with a LogCode or as plain debug output, to the
 * portal admin logger. It keeps no logger of its own, so there is nothing to initialize or close.
 */
package com.esri.gw.logging;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;

/** Static logging of the gateway onto the portal admin's log. */
public class PortalLogger {

    public static void log(Level level, LogCode code) {
        logger().log(level, code);
    }

    public static void debug(Object o) {
        logger().debug(o);
    }

    // made on each call (it is cheap) so that it follows the home folder setting
    private static Logger logger() {
        return LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false),
                PathLocator.getDefaultStatsDir());
    }
}
