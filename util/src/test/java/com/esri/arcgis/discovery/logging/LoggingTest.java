/*
 * Exercises logging end to end inside a temporary portal home. Loggers write under the folders
 * PathLocator derives from portal.home, and LogManager's local query and cleanup read them back.
 * The tests pin three behaviours: filtering by level at write time; the query's filters on level,
 * text, time and page size; and newest-first ordering.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryType;
import com.esri.arcgis.discovery.util.PathLocator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class LoggingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new test instance for every test method, so each test gets its own manager.
     */
    private final LogManager manager = new LogManager();

    @Before
    public void setHome() {
        System.setProperty("portal.home", tmp.getRoot().getAbsolutePath());
    }

    @After
    public void clearHome() {
        System.clearProperty("portal.home");
    }

    private Logger logger() {
        // All three folders come from portal.home as set in setHome, so the logs land in tmp.
        return LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false),
                PathLocator.getDefaultStatsDir());
    }

    private JSONArray query(Long start, Long end, String level, String filter, int pageSize) {
        // The tests pass null start and end to mean no time limit, and the level name gives the
        // lowest level returned.
        LogQueryRequest req = new LogQueryRequest(start, end, Level.parse(level),
                new LogQueryFilter(filter, LogQueryType.PORTAL), pageSize, false);
        // The result is expected to be a JSONObject whose logMessages array holds one object per
        // record, each with type and message fields.
        return ((JSONObject) manager.queryLocal(req)).getJSONArray("logMessages");
    }

    @Test
    public void loggerDropsRecordsBelowConfiguredLevel() {
        LogConfig config = new LogConfig();
        config.setLogLevel(Level.parse("warning"));
        // With the level at WARNING, the INFO and debug records are dropped at write time, so even
        // a DEBUG query finds only the SEVERE one.
        manager.updateLogConfigurationLocal(config);
        Logger log = logger();
        log.log(Level.INFO, CommonLogCode.NO_CODE, "info record");
        log.debug("debug record");
        log.log(Level.SEVERE, CommonLogCode.NO_CODE, "severe record");
        JSONArray all = query(null, null, "DEBUG", "{}", 100);
        assertEquals(1, all.length());
        assertEquals("SEVERE", all.getJSONObject(0).getString("type"));
        assertEquals("severe record", all.getJSONObject(0).getString("message"));
        // cleanAllLogsLocal is expected to remove every stored record.
        manager.cleanAllLogsLocal();
        assertEquals(0, query(null, null, "DEBUG", "{}", 100).length());
    }

    @Test
    public void queryFiltersByLevelTextTimeAndPageSizeNewestFirst() throws Exception {
        Logger log = logger(); // default level INFO
        long before = System.currentTimeMillis();
        log.log(Level.WARNING, CommonLogCode.NO_CODE, "disk one low");
        log.log(Level.INFO, CommonLogCode.NO_CODE, "disk two ok");
        log.log(Level.SEVERE, CommonLogCode.NO_CODE, "Disk three failed");
        log.log(Level.SEVERE, CommonLogCode.NO_CODE, "network down");
        // WARNING excludes the INFO record, and the text filter matches regardless of case (DISK
        // matches disk and Disk). That leaves two records, newest first.
        JSONArray r = query(null, null, "WARNING", "{\"text\":\"DISK\"}", 100);
        assertEquals(2, r.length());
        assertEquals("Disk three failed", r.getJSONObject(0).getString("message"));
        assertEquals("disk one low", r.getJSONObject(1).getString("message"));
        // Page size 1 caps the result at one record, though all four qualify at INFO.
        assertEquals(1, query(null, null, "INFO", "{}", 1).length());
        // A window ending 1 ms before the writes finds nothing.
        assertEquals(0, query(before - 60000, before - 1, "DEBUG", "{}", 100).length());
        // Start is later than end here, yet all four records are expected, so the query treats
        // start as the newer bound of the window.
        assertEquals(4, query(before + 60000, before, "DEBUG", "{}", 100).length());
    }

    @Test(expected = IllegalArgumentException.class)
    public void levelParseRefusesUnknownName() {
        // An unknown level name must throw IllegalArgumentException.
        Level.parse("LOUD");
    }
}
