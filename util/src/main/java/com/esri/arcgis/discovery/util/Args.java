/*
 * Throws on the first null among any number of arguments, and the message gives its zero-based
 * position.
 */
package com.esri.arcgis.discovery.util;

public class Args {

    public static void checkForNull(Object... args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                throw new IllegalArgumentException("Argument " + i + " is null.");
            }
        }
    }
}
