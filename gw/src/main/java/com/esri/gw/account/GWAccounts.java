/*
 * Holds the portal host name set by the start-up wiring; the field is volatile, so a value written
 * at start is visible to request threads.
 */
package com.esri.gw.account;

/** The gateway's accounts; they are served under the portal's host name. */
public class GWAccounts {

    private volatile String portalHostname;

    public void setPortalHostname(String portalHostname) {
        this.portalHostname = portalHostname;
    }
}
