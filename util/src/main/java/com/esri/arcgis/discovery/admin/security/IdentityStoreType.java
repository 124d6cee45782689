package com.esri.arcgis.discovery.admin.security;

/** Where users and groups are kept: in the portal itself, an LDAP directory or a Windows domain. */
public enum IdentityStoreType {
    BUILTIN, LDAP, WINDOWS
}
