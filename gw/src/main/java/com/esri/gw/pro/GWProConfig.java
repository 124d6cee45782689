/*
 * Gives the gateway its signing objects: a verifier per pro app id for org entitlement signatures,
 * and one signer for user entitlements.
 */
package com.esri.gw.pro;

import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

/** The signer and verifiers of the gateway's app licensing. */
public interface GWProConfig {
    GWSignatureVerifier getOrgEntitlementsSignatureVerifier(String proAppId);

    GWSigner getUserEntitlementsSigner();
}
