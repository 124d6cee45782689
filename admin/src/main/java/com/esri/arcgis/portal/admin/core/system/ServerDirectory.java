/*
 * Models one server directory: its name and type are fixed, while its path and description can
 * change. It is read from and written to a JSON document with the keys "name", "physicalPath",
 * "directoryType" and "description".
 */
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

/** A named folder the site uses for one purpose (index, database, ...). */
public class ServerDirectory {

    private final String name;
    private final ServerDirectoryType directoryType;
    private String directoryPath;
    private String description;

    public ServerDirectory(String name, String path, ServerDirectoryType type) {
        this.name = name;
        this.directoryPath = path;
        this.directoryType = type;
    }

    public static ServerDirectory fromJSONString(String json) {
        return fromJSON(new JSONObject(json));
    }

    static ServerDirectory fromJSON(JSONObject json) {
        ServerDirectory dir = new ServerDirectory(json.getString("name"), json.optString("physicalPath", null),
                ServerDirectoryType.valueOf(json.getString("directoryType")));
        dir.setDescription(json.optString("description", null));
        return dir;
    }

    public JSONObject toJSON() {
        // org.json drops a key whose value is null, so a directory without a path or description
        // is written without those keys.
        return new JSONObject().put("name", name).put("physicalPath", directoryPath)
                .put("directoryType", directoryType.name()).put("description", description);
    }

    public String getName() {
        return name;
    }

    public ServerDirectoryType getDirectoryType() {
        return directoryType;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
