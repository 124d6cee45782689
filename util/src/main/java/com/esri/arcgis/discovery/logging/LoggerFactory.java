package com.esri.arcgis.discovery.logging;

public class LoggerFactory {

    // The stats folder is not used: this logger keeps no statistics.
    public static Logger getPortalAdminLogger(String logDir, String etcDir, String statsDir) {
        return new Logger(logDir, etcDir);
    }
}
