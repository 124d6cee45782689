/*
 * Only two roles exist, and their declared order fixes the ordinal values.
 */
package com.esri.arcgis.portal.admin.core.federation;

/** The role a server is given towards the portal. */
public enum ServerRole {
    STANDALONE, FEDERATED
}
