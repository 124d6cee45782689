/*
 * The port and key are read when the method is called, not when the thread runs, so later property
 * changes do not affect a stop that is already scheduled. The delay and the socket work run on
 * their own thread, so the caller never waits for them.
 */
package com.esri.arcgis.portal.util;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Stops the web server by sending "key CRLF stop CRLF" to its stop port on 127.0.0.1 (set by system properties). */
public class TomcatController {

    private static final String STOP_PORT_PROPERTY = "portal.stop.port";
    private static final String STOP_KEY_PROPERTY = "portal.stop.key";
    private static final Logger LOG = Logger.getLogger(TomcatController.class.getName());

    /** Returns at once; after the delay a daemon thread asks the server to stop. */
    public void stopServerAsynchronously(long delayMillis) {
        String port = System.getProperty(STOP_PORT_PROPERTY);
        String key = System.getProperty(STOP_KEY_PROPERTY);
        // An empty key is accepted, unlike an empty port, and the request then begins with CRLF.
        if (port == null || port.isEmpty() || key == null) {
            LOG.warning("Server stop skipped: " + STOP_PORT_PROPERTY + " or " + STOP_KEY_PROPERTY + " is not set");
            return;
        }
        Thread stopper = new Thread(() -> {
            try {
                Thread.sleep(delayMillis);
                // The port is parsed on the stopper thread, so a non-numeric value only shows up
                // as the logged warning below and never reaches the caller.
                try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port.trim()))) {
                    OutputStream out = socket.getOutputStream();
                    // For example, key "secret" sends the 14 bytes secret CR LF stop CR LF.
                    // US-ASCII turns any non-ASCII character of the key into '?'.
                    out.write((key + "\r\nstop\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Server stop request failed", e);
            }
        }, "server-stopper");
        // A daemon thread does not keep the JVM alive, so if the JVM exits during the delay, the
        // request is never sent.
        stopper.setDaemon(true);
        stopper.start();
    }
}
