package com.esri.arcgis.discovery.admin.security.util;

/** A Windows domain controller, as DCUtil finds it. */
public class DCInfo {
    public String name;
    public String address;
    public String siteName;
    public String forestName;
    public String ldapURL;
}
