/*
 * Builds the status and messages JSON shapes of admin answers and parses whole-number parameters.
 * Every error object has a messages array, which the coded variant extends with details and a
 * code, as AdminBaseResource uses for exceptions.
 */
package com.esri.arcgis.portal.admin.rest.util;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small JSON answers shared by the admin resources. */
public class AdminMacros {

    public static JSONObject createOperationSuccessObject() {
        return new JSONObject().put("status", "success");
    }

    /** Shown when an operation that changes state is asked for with GET. */
    public static JSONObject postOnlyRequest() {
        return createJSONErrorObject("This operation is only supported through an HTTP POST request.");
    }

    public static JSONObject createJSONErrorObject(String... messages) {
        // No messages gives an empty messages array.
        return new JSONObject().put("status", "error").put("messages", new JSONArray(messages));
    }

    public static JSONObject createJSONErrorObject(String message, int code, String[] details) {
        JSONObject error = createJSONErrorObject(message);
        if (details != null) {
            for (String detail : details) {
                // For message 'failed', details ['a','b'] and code 500, the result is messages
                // ['failed','a','b'] with code 500.
                error.getJSONArray("messages").put(detail);
            }
        }
        return error.put("code", code);
    }

    /** The default when the value is empty; a value that is not a whole number is a bad request. */
    public static int getValidInteger(String value, String fieldName, int defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are ignored; a value beyond the int range fails parsing and
            // becomes a 400 like any non-number.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The value '" + value + "' of the field '" + fieldName + "' is not a whole number.");
        }
    }
}
