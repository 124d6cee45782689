/*
 * Names the two kinds of server directory.
 */
package com.esri.arcgis.portal.admin.core.system;

/** Kinds of server directory a site keeps. */
public enum ServerDirectoryType {
    INDEX, DB
}
