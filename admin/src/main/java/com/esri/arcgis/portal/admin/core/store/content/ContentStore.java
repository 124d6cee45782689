/*
 * Abstracts the site's content store; BackupRestore calls exportContentStore with a staging
 * folder, no prefix and no updated item ids.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import java.util.List;

/** The site's content: items, templates and the config store's folder. */
public interface ContentStore {

    boolean validateContentStore();

    void exportContentStore(String destContentDir, String prefix, List<String> updatedItemIds) throws Exception;
}
