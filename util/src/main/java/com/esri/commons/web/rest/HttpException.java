/*
 * A checked exception that carries an HTTP status. The one-argument form defaults to 500, with no
 * cause and no details.
 */
package com.esri.commons.web.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An error with the HTTP status it answers with and optional detail lines. */
public class HttpException extends Exception {

    private final int errorCode;
    private final List<String> details = new ArrayList<>();

    public HttpException(String message) {
        this(500, message, null, null);
    }

    public HttpException(int code, String message, Throwable cause, String[] details) {
        super(message, cause);
        this.errorCode = code;
        if (details != null) {
            // The array's entries are copied into the list, so later changes to the caller's array
            // do not show here.
            this.details.addAll(Arrays.asList(details));
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<String> getDetails() {
        // The live list is returned, so callers can add details after construction.
        return details;
    }
}
