/*
 * Holds a static parser for the time parameters of a log query.
 */
package com.esri.arcgis.portal.admin.rest.log;

/** Checks of the log query's parameters. */
public class LogResource {

    /** A time in milliseconds since the epoch; null when empty; a bad request when not a number. */
    public static Long getValidatedTime(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // Surrounding spaces are ignored, so ' 42 ' gives 42; a value beyond the long range
            // fails like any non-number.
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The value '" + value + "' of the field '" + fieldName + "' is not a time in milliseconds.");
        }
    }
}
