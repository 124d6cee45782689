/*
 * Locale.ROOT keeps results the same on every machine; under a Turkish default locale, "TITLE"
 * would otherwise lower-case to a dotless i.
 */
package com.esri.arcgis.portal.util;

import java.util.Locale;

public class StringUtil {

    public enum NormalizationType { LOWER }

    /** Lower case independent of the default locale, no trimming (callers reuse indexes); null stays null. */
    public static String normalize(String text, NormalizationType type) {
        return text == null ? null : text.toLowerCase(Locale.ROOT);
    }
}
