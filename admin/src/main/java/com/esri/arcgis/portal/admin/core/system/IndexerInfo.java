/*
 * Extends JSONObject, so SystemManager stores it directly as the indexer document.
 */
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

/** The indexer's configuration (JSON). */
public class IndexerInfo extends JSONObject {

    public IndexerInfo(String json) {
        super(json);
    }
}
