/*
 * FileSystem is the only provider kind.
 */
package com.esri.arcgis.portal.admin.core.store.content;

/** Where a content store keeps its files. */
public enum ProviderType {
    FileSystem
}
