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

    /** The portal keystore's file name in the SSL folder. */
    public static final String DEFAULT_KS_FILE = "portal.ks";

    static final String WEB_SERVER_CERTIFICATE = "security/webServerCertificate";
    static final String KEY_ALIAS = "keyAlias";

    public SSLManager() {
    }

    static File keyStoreFile() {
        return new File(PathFinder.getSSLDir() + File.separator + DEFAULT_KS_FILE);
    }

    /**
     * The aliases of the portal keystore (JKS or PKCS12), empty when there is no keystore. The keystore's
     * password is not known here, so it is opened without one: its integrity is not checked and entries
     * that only the password could decrypt are not listed.
     */
    public List<String> listCertificates() {
        File file = keyStoreFile();
        if (!file.isFile()) {
            return Collections.emptyList();
        }
        try {
            return Collections.list(KeyStore.getInstance(file, (char[]) null).aliases());
        } catch (Exception e) {
            throw new PortalException("Cannot read the keystore " + file + ": " + e.getMessage());
        }
    }

    /** Keeps the web server's certificate settings; {@value #KEY_ALIAS} must name an entry of the keystore. */
    public void updateWebServerCertificateConfigLocal(Map<String, String> config) {
        String alias = config.get(KEY_ALIAS);
        if (alias == null || listCertificates().stream().noneMatch(alias::equalsIgnoreCase)) {
            throw new PortalException("The keystore has no certificate with the alias '" + alias + "'.");
        }
        ConfigStoreFactory.getConfigStore().putDocument(WEB_SERVER_CERTIFICATE, new JSONObject(config));
    }
}
