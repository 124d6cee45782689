package com.esri.arcgis.discovery.logging.query;

import org.json.JSONObject;

import java.util.Locale;

/** A log query's filter, given as JSON: {"text": "..."} keeps the records whose message contains the text (any case). */
public class LogQueryFilter {
    private final String text;

    // Only the portal's own log exists, so the type selects nothing further.
    public LogQueryFilter(String filterJson, LogQueryType type) {
        JSONObject json = new JSONObject(filterJson == null || filterJson.isEmpty() ? "{}" : filterJson);
        this.text = json.optString("text", "").toLowerCase(Locale.ROOT);
    }

    public boolean matches(String message) {
        return text.isEmpty() || message.toLowerCase(Locale.ROOT).contains(text);
    }
}
