package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.util.PathLocator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.List;

/** This machine's logging: its settings (logging.json in the config folder), clean-up and queries of the log. */
public class LogManager {
    static final String CONFIG_FILE = "logging.json";

    public void updateLogConfigurationLocal(LogConfig config) {
        Path file = Paths.get(PathLocator.getEtcDir(false), CONFIG_FILE);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, config.toJSON().toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void cleanAllLogsLocal() {
        try {
            Files.deleteIfExists(logFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Returns {"logMessages":[{"time":ms,"type":level,"message":text}]}, newest first unless asked otherwise. */
    public Object queryLocal(LogQueryRequest req) {
        JSONArray out = new JSONArray();
        Path file = logFile();
        if (Files.exists(file)) {
            List<String> lines;
            try {
                lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (!req.isOldestFirst()) {
                Collections.reverse(lines);
            }
            long t1 = req.getStartTime() == null ? Long.MIN_VALUE : req.getStartTime();
            long t2 = req.getEndTime() == null ? Long.MAX_VALUE : req.getEndTime();
            long from = Math.min(t1, t2), to = Math.max(t1, t2);
            int max = req.getPageSize();
            Level level = req.getLevel();
            for (String line : lines) {
                if (out.length() >= max) {
                    break;
                }
                String[] parts = line.split(" ", 3);
                long time;
                Level recLevel;
                try {
                    time = Instant.parse(parts[0]).toEpochMilli();
                    recLevel = Level.valueOf(parts[1]);
                } catch (RuntimeException e) {
                    continue; // not a record line
                }
                if (time < from || time > to || recLevel.ordinal() > level.ordinal()
                        || (req.getFilter() != null && !req.getFilter().matches(parts[2]))) {
                    continue;
                }
                out.put(new JSONObject().put("time", time).put("type", recLevel.name()).put("message", parts[2]));
            }
        }
        return new JSONObject().put("logMessages", out);
    }

    private static Path logFile() {
        String etc = PathLocator.getEtcDir(false);
        return Paths.get(logDir(readConfig(etc), PathLocator.getDefaultLogHomeDir()), Logger.LOG_FILE);
    }

    static String logDir(LogConfig config, String defaultDir) {
        return config.getLogDir() != null ? config.getLogDir() : defaultDir;
    }

    /** The settings kept in etcDir, or the defaults when there are none or they cannot be read. */
    static LogConfig readConfig(String etcDir) {
        Path file = Paths.get(etcDir, CONFIG_FILE);
        try {
            if (Files.exists(file)) {
                return LogConfig.fromJSON(new JSONObject(Files.readString(file, StandardCharsets.UTF_8)));
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot read the log settings " + file + ": " + e);
        }
        return new LogConfig();
    }
}
