/*
 * Parses the f parameter once, at construction, into a final GWFormat. An empty f means json and
 * an unknown value means null.
 */
package com.esri.gw;

import com.esri.gw.util.GWUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/** A request to the gateway; its format comes from the "f" parameter, json when absent. */
public class GWRequest {

    private final GWFormat format;

    public GWRequest(HttpServletRequest request) {
        String f = GWUtil.getParamIgnoreCase("f", request);
        GWFormat parsed = null;
        if (GWUtil.isEmpty(f)) {
            parsed = GWFormat.json;
        } else {
            try {
                // Trimmed and lower-cased with Locale.ROOT, so " JSON " maps to json; any other
                // name makes valueOf throw.
                parsed = GWFormat.valueOf(f.trim().toLowerCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // unknown format: left null, so every format check refuses it
            }
        }
        this.format = parsed;
    }

    public GWFormat getFormat() {
        return format;
    }
}
