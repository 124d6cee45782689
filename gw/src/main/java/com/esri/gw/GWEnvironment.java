/*
 * Defines the portal's host name and its plain and HTTPS proxy base URLs, meant to be read after
 * init, plus a services-directory switch.
 */
package com.esri.gw;

/** The portal's host names and URLs as the gateway sees them. */
public interface GWEnvironment {
    void init();

    String getHostname();

    String getProxyServerBaseUrl();

    String getProxyServerBaseHttpsUrl();

    void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled);
}
