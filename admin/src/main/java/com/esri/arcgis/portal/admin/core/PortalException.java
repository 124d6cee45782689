/*
 * The message comes from a plain string, from an error code's raw unformatted text (placeholders
 * stay literal), or from the cause's localized message, which may be null.
 */
package com.esri.arcgis.portal.admin.core;

import com.esri.arcgis.portal.admin.AdminLogCode;

/** Unchecked failure of an admin operation. */
public class PortalException extends RuntimeException {

    public PortalException(String message) {
        super(message);
    }

    public PortalException(AdminLogCode code) {
        super(code.message());
    }

    public PortalException(Throwable cause) {
        super(cause.getLocalizedMessage(), cause);
    }
}
