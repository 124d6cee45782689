package com.esri.arcgis.portal.admin.core.system;

/** A licensed app: how its entitlements are issued. */
public class LicensedAppInfo {

    private final LicenseType licenseType;

    LicensedAppInfo(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }
}
