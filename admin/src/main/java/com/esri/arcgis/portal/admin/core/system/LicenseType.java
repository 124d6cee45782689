/*
 * Names the two ways a licensed app's entitlements can be issued.
 */
package com.esri.arcgis.portal.admin.core.system;

/** How a licensed app's entitlements are issued. */
public enum LicenseType {
    AUTHORIZATION, ENTITLEMENT
}
