/*
 * Fixes the status at 400 and passes the message, cause and details on unchanged; details may be
 * null.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.commons.web.rest.HttpException;

/** A request the remote or local side refused as bad (HTTP 400). */
public class BadRequestException extends HttpException {

    public BadRequestException(String message, Throwable cause, String[] details) {
        super(400, message, cause, details);
    }
}
