/*
 * Holds a format check for request handlers that refuses an unsupported format with an HTTP 400.
 */
package com.esri.gw.util;

import com.esri.commons.web.rest.HttpException;
import com.esri.gw.GWFormat;

import java.util.Arrays;

public class GWMacros {

    /** Throws a 400 HttpException unless the format is one of the allowed ones. */
    public static void throwInvalidFormatHE(GWFormat format, GWFormat... allowed) throws HttpException {
        // An empty allowed list refuses every format, and a null format passes only when null is
        // listed.
        if (!Arrays.asList(allowed).contains(format)) {
            throw new HttpException(400, "Invalid format '" + format + "'. Allowed: " + Arrays.toString(allowed), null,
                    null);
        }
    }
}
