/*
 * A checked exception that createNewSite throws after clearing its partial work.
 */
package com.esri.arcgis.portal.admin.core.site;

/** A site could not be created. */
public class SiteCreationException extends Exception {

    public SiteCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
