/*
 * Lists the entry aliases of the portal.ks file in the SSL folder.
 * updateWebServerCertificateConfigLocal checks the requested alias against that list before it
 * stores the whole settings map as one JSON document in the config store. Every update therefore
 * depends on the keystore listing first.
 */
package com.esri.arcgis.portal.admin.core.security;

import java.io.File;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.PathFinder;

/** The certificates of this machine's keystore and the web server's certificate settings. */
public class SSLManager {

    public static final String DEFAULT_KS_FILE = "portal.ks";

    static final String WEB_SERVER_CERTIFICATE = "security/webServerCertificate";
    static final String KEY_ALIAS = "keyAlias";

    /** The keystore's aliases; it is opened without its password (not known here). */
    public List<String> listCertificates() {
        File file = new File(PathFinder.getSSLDir(), DEFAULT_KS_FILE);
        // A missing keystore file gives an empty list rather than an error, so every later alias
        // check fails.
        if (!file.isFile()) {
            return Collections.emptyList();
        }
        try {
            // This KeyStore.getInstance overload detects the keystore type from the file's
            // contents, and any read failure becomes a PortalException naming the file.
            return Collections.list(KeyStore.getInstance(file, (char[]) null).aliases());
        } catch (Exception e) {
            throw new PortalException("Cannot read the keystore " + file + ": " + e.getMessage());
        }
    }

    /** keyAlias must name an entry of the keystore. */
    public void updateWebServerCertificateConfigLocal(Map<String, String> config) {
        String alias = config.get(KEY_ALIAS);
        // The match ignores case, so "Portal" passes when the keystore holds "portal". A missing
        // keyAlias also fails here, and the message then names the alias as null.
        if (alias == null || listCertificates().stream().noneMatch(alias::equalsIgnoreCase)) {
            throw new PortalException("The keystore has no certificate with the alias '" + alias + "'.");
        }
        // The whole map is stored, not just the alias, and it replaces any earlier document under
        // this key.
        ConfigStoreFactory.getConfigStore().putDocument(WEB_SERVER_CERTIFICATE, new JSONObject(config));
    }
}
