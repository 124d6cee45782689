/*
 * A constant-only holder whose static value is shared by all its readers.
 */
package com.esri.arcgis.portal.admin.core.client;

/** The referer the portal names when it asks a server for a token and sends it back with each call. */
public class DefaultReferer {
    public static final String value = "portaladmin";
}
