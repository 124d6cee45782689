/*
 * Returns the local host's canonical name, which may be its IP address text when no name is found.
 * A failed lookup becomes an unchecked exception.
 */
package com.esri.arcgis.portal.util;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPUtil {

    public static String getFQLocalHost() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            throw new UncheckedIOException(e);
        }
    }
}
