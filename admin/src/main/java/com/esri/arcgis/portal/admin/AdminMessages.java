/*
 * Holds the user-facing texts, where message() gives the raw text and getMessage() fills its
 * placeholders.
 */
package com.esri.arcgis.portal.admin;

import java.text.MessageFormat;

/** User-facing messages of the admin core. */
public enum AdminMessages {
    SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS("Unable to generate a token for the server: invalid credentials."),
    FAILED_GENERATE_TOKEN_FOR_SERVER("Failed to generate a token for the server {0} as {1}: {2}"),
    FAILED_TO_GET_URL("Failed to get the URL {0}."),
    FAILED_TO_POST_URL("Failed to post to the URL {0}.");

    private final String msg;

    AdminMessages(String msg) {
        this.msg = msg;
    }

    public String message() {
        return msg;
    }

    /**
     * Arguments fill the placeholders by position, so FAILED_TO_GET_URL.getMessage("x") gives
     * "Failed to get the URL x."; any surplus arguments are ignored.
     */
    public String getMessage(Object... args) {
        return MessageFormat.format(msg, args);
    }
}
