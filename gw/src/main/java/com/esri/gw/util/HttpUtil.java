/*
 * Installs the gateway trust manager as the JVM-wide default for HttpsURLConnection.
 */
package com.esri.gw.util;

import com.esri.gw.security.GWTrustManager;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpUtil {

    /** Makes outgoing HTTPS connections trust what the trust manager trusts; null leaves them as they are. */
    public static void setTrustManager(GWTrustManager trustManager) {
        if (trustManager == null) {
            return;
        }
        try {
            // Null key managers and a null random source take the providers' defaults, so no
            // client certificate is offered; the new default factory applies to
            // HttpsURLConnections created afterwards.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { trustManager }, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot set up HTTPS with the gateway trust manager", e);
        }
    }
}
