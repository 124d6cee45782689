/*
 * An X509TrustManager that accepts a certificate chain when either the JDK's default trust store
 * or the portal keystore accepts it. init() builds the list of delegate managers from the
 * PortalEnvironment set beforehand. The checks and getAcceptedIssuers go through managers(), which
 * falls back to the defaults alone when init has not run.
 */
package com.esri.gw.security;

import com.esri.gw.PortalEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Trusts the JDK's default authorities and the portal keystore's certificates (only the defaults until init()). */
public class GWTrustManager implements X509TrustManager {

    private PortalEnvironment environment;
    /**
     * Replaced as a whole and never edited, so a check iterates a complete list even while a
     * reload is under way.
     */
    private volatile List<X509TrustManager> managers;

    public void setEnvironment(PortalEnvironment environment) {
        this.environment = environment;
    }

    /** (Re)loads the trusted certificates. */
    public void init() {
        try {
            List<X509TrustManager> list = new ArrayList<>();
            // A null keystore makes the factory use the JDK's default trust store, so the defaults
            // are always first in the list.
            list.add(load(null));
            // Without a keystore file only the defaults are trusted; setEnvironment must have been
            // called first, or this line fails and the failure is rethrown as
            // IllegalStateException.
            if (new File(environment.getKeyStorePath()).isFile()) {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                String pw = environment.getKeyStorePassword();
                try (InputStream in = new FileInputStream(environment.getKeyStorePath())) {
                    // A null password loads the keystore without checking its integrity.
                    ks.load(in, pw == null ? null : pw.toCharArray());
                }
                list.add(load(ks));
            }
            // Assigned only after everything has loaded, so a failed reload keeps the previous
            // list.
            managers = list;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the trusted certificates: " + e.getMessage(), e);
        }
    }

    private static X509TrustManager load(KeyStore ks) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new GeneralSecurityException("No X509 trust manager");
    }

    private List<X509TrustManager> managers() {
        // Fallback for checks made before init(): the JDK defaults only.
        if (managers == null) {
            try {
                managers = List.of(load(null));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return managers;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, true);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, false);
    }

    // trusted when any of the managers trusts the chain
    private void check(X509Certificate[] chain, String authType, boolean client) throws CertificateException {
        // Each manager is tried in order and the first acceptance wins; when all refuse, the last
        // refusal is rethrown, so the error comes from the keystore's manager whenever one is
        // loaded.
        CertificateException last = null;
        for (X509TrustManager tm : managers()) {
            try {
                if (client) {
                    tm.checkClientTrusted(chain, authType);
                } else {
                    tm.checkServerTrusted(chain, authType);
                }
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last != null ? last : new CertificateException("Not trusted");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> all = new ArrayList<>();
        for (X509TrustManager tm : managers()) {
            // The issuers of all managers are concatenated, and duplicates are kept.
            all.addAll(List.of(tm.getAcceptedIssuers()));
        }
        return all.toArray(new X509Certificate[0]);
    }
}
