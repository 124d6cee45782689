/*
 * Wraps a list of server directories as one JSON object under a caller-chosen key.
 */
package com.esri.arcgis.portal.admin.core.system;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The list of server directories as one JSON object: the list under the given key. */
public class ServerDirectoryInfos {

    private final List<ServerDirectory> directories;
    private final String key;

    public ServerDirectoryInfos(List<ServerDirectory> directories, String key) {
        this.directories = directories;
        this.key = key;
    }

    public JSONObject toJSON() {
        JSONArray list = new JSONArray();
        for (ServerDirectory dir : directories) {
            list.put(dir.toJSON());
        }
        // With key "directories", two entries give {"directories": [dir1, dir2]} in list order.
        return new JSONObject().put(key, list);
    }
}
