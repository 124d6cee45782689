package com.esri.arcgis.discovery.logging;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.time.Instant;

/** Writes one line a record ("time LEVEL message") to the log file, dropping records below the configured level. */
public class Logger {
    static final String LOG_FILE = "portal-admin.log";
    private static final Object LOCK = new Object();

    private final String logDir;
    private final String etcDir;

    Logger(String logDir, String etcDir) {
        this.logDir = logDir;
        this.etcDir = etcDir;
    }

    public void log(Level level, LogCode code, String... args) {
        String msg = code == null ? "" : code.message();
        if (args != null && args.length > 0) {
            msg = MessageFormat.format(msg, (Object[]) args);
        }
        write(level, msg);
    }

    public void debug(Object o) {
        write(Level.DEBUG, String.valueOf(o));
    }

    private void write(Level level, String msg) {
        LogConfig config = LogManager.readConfig(etcDir);
        if (level.ordinal() > config.getLogLevel().ordinal()) {
            return;
        }
        Path file = Paths.get(LogManager.logDir(config, logDir), LOG_FILE);
        String line = Instant.now() + " " + level + " " + msg.replaceAll("[\r\n]+", " ") + "\n";
        synchronized (LOCK) {
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("Cannot write the log file " + file + ": " + e);
            }
        }
    }
}
