/*
 * Declares two key lookups: per licence provider name for verifying entitlement signatures, and
 * one for signing licences.
 */
package com.esri.gw;

/** Gives the keys the gateway signs and verifies entitlements with (null when there is none). */
public interface GWLicenseManager {
    byte[] getPublicKeyForEntitlementsSignatureVerification(String licenseProvider);

    byte[] getPrivateKeyForSigningLicenses();
}
