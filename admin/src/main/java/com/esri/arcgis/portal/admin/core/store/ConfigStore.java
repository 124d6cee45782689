/*
 * Stores JSON documents as files through FileObjectStore, adding ".json" to each document name to
 * form its object key. Missing documents read as null. Folder reads parse every ".json" key that
 * listObjects gives, and the site and machine helpers build typed objects from those documents.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.persistence.objectstore.file.FileObjectStore;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The site's config store: a folder of JSON documents named like "users/admin" (file users/admin.json). */
public class ConfigStore extends FileObjectStore {

    private static final String EXT = ".json";

    public ConfigStore(String dir) {
        super(dir);
    }

    public JSONObject getDocument(String name) {
        // A missing object reads as null and is passed on as a null document rather than an error.
        String text = readObject(name + EXT);
        return text == null ? null : new JSONObject(text);
    }

    public void putDocument(String name, JSONObject doc) {
        // Saved with an indent of 2, replacing any earlier content under that name.
        writeObject(name + EXT, doc.toString(2));
    }

    public boolean deleteDocument(String name) {
        return deleteObject(name + EXT);
    }

    /** The documents directly under a folder, in name order. */
    public List<JSONObject> getDocuments(String folder) {
        List<JSONObject> docs = new ArrayList<>();
        for (String key : listObjects(folder)) {
            // Keys not ending in ".json" are skipped, so other files in the folder never reach the
            // JSON parser.
            if (key.endsWith(EXT)) {
                docs.add(new JSONObject(readObject(key)));
            }
        }
        return docs;
    }

    public SiteConfig getSiteConfig() {
        // Reads site.json; BackupRestore.importSite uses a null here to reject an archive that has
        // no site.
        JSONObject doc = getDocument("site");
        return doc == null ? null : SiteConfig.fromJSON(doc);
    }

    public List<PortalMachine> getAllPortalMachines() {
        List<PortalMachine> machines = new ArrayList<>();
        // One PortalMachine per document in the machines folder, in the order getDocuments
        // returns.
        for (JSONObject doc : getDocuments("machines")) {
            machines.add(PortalMachine.fromJSON(doc));
        }
        return machines;
    }
}
