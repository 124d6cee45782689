/*
 * Names the user levels; fromString trims and upper-cases with Locale.ROOT, so " level2 " gives
 * LEVEL2 whatever the default locale.
 */
package com.esri.gw.data;

import java.util.Locale;

public enum GWUserLevel {
    LEVEL1, LEVEL2;

    /** The level named, ignoring case; IllegalArgumentException when unknown. */
    public static GWUserLevel fromString(String s) {
        return valueOf(s.trim().toUpperCase(Locale.ROOT));
    }
}
