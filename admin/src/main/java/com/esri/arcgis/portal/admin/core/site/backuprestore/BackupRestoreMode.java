/*
 * FULL is the only mode; importSite deletes the current config store before copying only for it.
 */
package com.esri.arcgis.portal.admin.core.site.backuprestore;

/** What an export or import covers. */
public enum BackupRestoreMode {
    FULL
}
