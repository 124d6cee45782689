/*
 * Checks the stop request by listening on a local ServerSocket whose port is set as the stop port.
 * Also checks that missing properties end the call before any thread starts.
 */
package com.esri.arcgis.portal.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;

public class TomcatControllerTest {

    @After
    public void clear() {
        // Cleared after each test so the other test sees no properties, whatever order they run
        // in.
        System.clearProperty("portal.stop.port");
        System.clearProperty("portal.stop.key");
    }

    @Test(timeout = 10000)
    public void sendsKeyAndStopToStopPort() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept gives up after 5 seconds instead of waiting for the 10-second test timeout.
            server.setSoTimeout(5000);
            System.setProperty("portal.stop.port", String.valueOf(server.getLocalPort()));
            System.setProperty("portal.stop.key", "secret");
            new TomcatController().stopServerAsynchronously(50);
            try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                // transferTo reads until the controller closes its socket, so the whole message is
                // compared at once.
                in.transferTo(got);
                assertEquals("secret\r\nstop\r\n", got.toString(StandardCharsets.US_ASCII));
            }
        }
    }

    @Test
    public void withoutSettingsReturnsWithoutStopping() {
        new TomcatController().stopServerAsynchronously(0);
        // No thread named server-stopper may exist, showing that the method returned before
        // creating one.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertNotEquals("server-stopper", t.getName());
        }
    }
}
