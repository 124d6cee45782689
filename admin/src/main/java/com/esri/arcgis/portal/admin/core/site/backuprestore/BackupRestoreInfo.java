/*
 * Wraps the JSON record of the last site export or import, stored by BackupRestore under its info
 * document and read back from it.
 */
package com.esri.arcgis.portal.admin.core.site.backuprestore;

import org.json.JSONObject;

/** The last export or import of the site. */
public class BackupRestoreInfo {

    /**
     * Held as given and returned by toJSON, not copied.
     */
    private final JSONObject json;

    BackupRestoreInfo(JSONObject json) {
        this.json = json;
    }

    /** The info when no export or import has run. */
    public static BackupRestoreInfo newInstance() {
        return new BackupRestoreInfo(new JSONObject().put("status", "none"));
    }

    /**
     * Always records "success", because BackupRestore only builds a record after the operation
     * completed; mode is stored by its enum name.
     */
    static BackupRestoreInfo of(String operation, BackupRestoreMode mode, String archive, boolean isDR, long time) {
        return new BackupRestoreInfo(new JSONObject().put("status", "success").put("operation", operation)
            .put("mode", mode.name()).put("archive", archive).put("isDR", isDR).put("time", time));
    }

    public JSONObject toJSON() {
        return json;
    }
}
