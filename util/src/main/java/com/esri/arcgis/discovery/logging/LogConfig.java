package com.esri.arcgis.discovery.logging;

import org.json.JSONObject;

/** The logging settings: log folder (null for the default), level and the days a log file is kept. */
public class LogConfig {
    private String logDir;
    private Level logLevel = Level.INFO;
    private int maxLogFileAge = 90;

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    public void setMaxLogFileAge(int maxLogFileAge) {
        this.maxLogFileAge = maxLogFileAge;
    }

    JSONObject toJSON() {
        return new JSONObject().put("logDir", logDir == null ? "" : logDir)
                .put("logLevel", logLevel.name()).put("maxLogFileAge", maxLogFileAge);
    }

    static LogConfig fromJSON(JSONObject json) {
        LogConfig c = new LogConfig();
        String dir = json.optString("logDir", "");
        c.setLogDir(dir.isEmpty() ? null : dir);
        c.setLogLevel(Level.parse(json.optString("logLevel", "INFO")));
        return c;
    }
}
