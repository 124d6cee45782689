/*
 * Thrown by importSite when the archive path is not a file or the archive holds no site document.
 */
package com.esri.arcgis.portal.admin.core.site.backuprestore;

/** A site archive could not be imported. */
public class ImportSiteException extends Exception {

    public ImportSiteException(String message) {
        super(message);
    }
}
