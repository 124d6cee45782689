/*
 * True when os.name starts with "windows" in any case; an unset property gives false.
 */
package com.esri.arcgis.portal.util;

import java.util.Locale;

public class OSUtil {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
