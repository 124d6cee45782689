package com.esri.arcgis.portal.util;

import java.util.Locale;

public class StringUtil {

    public enum NormalizationType { LOWER }

    /**
     * Normalizes the text for comparison, independent of the default locale; null stays null.
     * No trimming: callers use indexes found in the result on the original text.
     */
    public static String normalize(String text, NormalizationType type) {
        if (text == null) {
            return null;
        }
        switch (type) {
            case LOWER:
                return text.toLowerCase(Locale.ROOT);
            default:
                throw new IllegalArgumentException("Unknown normalization: " + type);
        }
    }
}
