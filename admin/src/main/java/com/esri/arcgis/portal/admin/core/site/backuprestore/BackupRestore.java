/*
 * Packs the site into a zip archive and restores it from one, keeping a record of the last run in
 * the config store. Export stages the content store and a copy of the config-store folder in a
 * temporary directory, then zips that directory into the chosen folder. Import unzips into a
 * temporary directory and checks that it holds a site document. It then copies the staged tree
 * over the content folder and reloads the site. Both operations share one instance and are
 * synchronized on it, so an export and an import never run together through it. Each deletes its
 * staging directory on success or failure.
 */
package com.esri.arcgis.portal.admin.core.site.backuprestore;

import com.esri.arcgis.discovery.util.ZipUtil;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/** Exports the site (its content with the config store) to a zip archive and imports it back. */
public class BackupRestore {

    /**
     * The single shared instance, so the synchronized methods below exclude one another across all
     * callers that use getInstance.
     */
    private static final BackupRestore INSTANCE = new BackupRestore();
    /**
     * Config-store document holding the last export or import; the store keeps it as
     * backuprestore/last.json.
     */
    private static final String INFO_DOC = "backuprestore/last";

    public static BackupRestore getInstance() {
        return INSTANCE;
    }

    /** Writes the archive into the folder location; returns {"archiveFileName": name, "time": millis}. */
    public synchronized JSONObject exportSite(BackupRestoreMode mode, String location, boolean isDR, String objectStore)
            throws Exception {
        SiteManager siteManager = SiteManager.getInstance();
        // Fails before anything is staged when the site is not configured, so storeDir below is
        // the folder of a real store.
        siteManager.assertSiteConfigured();
        ConfigUtil.validateDir("backup", location);
        String storeDir = ConfigStoreFactory.getConfigStoreConnection();
        long time = System.currentTimeMillis();
        // The archive name comes from the same millisecond value stored in the record, e.g. time
        // 123 gives "site-123.zip".
        String name = "site-" + time + ".zip";
        Path staging = Files.createTempDirectory("site-export");
        try {
            // The content store is written to the top of the staging directory, with no prefix and
            // an empty list of updated item ids.
            siteManager.getContentStore().exportContentStore(staging.toString(), null, new ArrayList<>());
            // The config store goes into a subfolder named after its own folder, e.g.
            // ".../config-store" becomes staging/config-store; importSite looks for the store
            // under exactly this name.
            ConfigUtil.copyDir(storeDir, staging.resolve(new File(storeDir).getName()).toString(), true);
            zip(staging, Paths.get(location, name));
        } finally {
            // Runs even when exporting or zipping throws, so no staging directory is left behind.
            FileUtil.deleteDir(staging.toString());
        }
        // The record is written only after the archive is complete, so a failed export leaves the
        // previous record in place.
        saveInfo(BackupRestoreInfo.of("export", mode, new File(location, name).getPath(), isDR, time));
        return new JSONObject().put("archiveFileName", name).put("time", time);
    }

    /** Restores the site from an archive made by exportSite; FULL first drops the current config store. */
    public synchronized void importSite(BackupRestoreMode mode, String path, boolean isDR) throws Exception {
        SiteManager siteManager = SiteManager.getInstance();
        siteManager.assertSiteConfigured();
        String storeDir = ConfigStoreFactory.getConfigStoreConnection();
        String storeName = new File(storeDir).getName();
        // A missing path or one naming a folder is rejected before any temporary directory is
        // made.
        if (path == null || !new File(path).isFile()) {
            throw new ImportSiteException(AdminLogCode.ARCHIVE_NOT_FOUND.params(path).message());
        }
        Path staging = Files.createTempDirectory("site-import");
        try {
            ZipUtil.unzip(path, staging.toString());
            // The archive must hold this store's folder name with a site document in it; otherwise
            // nothing in the live site is touched, because the check runs before any delete or
            // copy.
            if (new ConfigStore(staging.resolve(storeName).toString()).getSiteConfig() == null) {
                throw new ImportSiteException(AdminLogCode.ARCHIVE_NOT_FOUND.params(path).message());
            }
            if (mode == BackupRestoreMode.FULL) {
                // Only FULL clears the current config store first, so its old documents do not
                // survive next to the restored ones.
                FileUtil.deleteDir(storeDir);
            }
            // The content folder is the parent of the config-store folder, so copying the whole
            // staged tree there puts the store back at storeDir and the content beside it.
            String contentDir = new File(storeDir).getParent();
            ConfigUtil.copyDir(staging.toString(), contentDir, true);
            ConfigUtil.validateContentDir(contentDir);
        } finally {
            FileUtil.deleteDir(staging.toString());
        }
        // Reloading comes after the staging directory is gone and the files are in place.
        siteManager.reload();
        // Written after the reload, into the restored store, so the restored site records the
        // import that produced it.
        saveInfo(BackupRestoreInfo.of("import", mode, path, isDR, System.currentTimeMillis()));
    }

    /**
     * Returns null both when no site is configured and when no export or import has been recorded;
     * it never returns BackupRestoreInfo.newInstance().
     */
    public BackupRestoreInfo getBackupRestoreInfo() {
        if (!SiteManager.getInstance().isSiteConfigured()) {
            return null;
        }
        JSONObject doc = ConfigStoreFactory.getConfigStore().getDocument(INFO_DOC);
        return doc == null ? null : new BackupRestoreInfo(doc);
    }

    public String getLocalizedDate(Date date) {
        // Formats with the JVM's default locale, using the long style for both the date and the
        // time.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(date);
    }

    private void saveInfo(BackupRestoreInfo info) {
        ConfigStoreFactory.getConfigStore().putDocument(INFO_DOC, info.toJSON());
    }

    /**
     * Every regular file under dir becomes one entry. Folders get no entries of their own, so
     * empty folders are not kept.
     */
    private static void zip(Path dir, Path archive) throws IOException {
        // Resources close in reverse order, so the zip stream finishes the archive before the file
        // stream closes; an existing file at the archive path is overwritten.
        try (OutputStream out = Files.newOutputStream(archive);
             ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> paths = Files.walk(dir)) {
            for (Iterator<Path> it = paths.filter(Files::isRegularFile).iterator(); it.hasNext();) {
                Path p = it.next();
                // Entry names are relative and always use '/', e.g. staging/config-store/site.json
                // becomes "config-store/site.json" on any platform.
                zip.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, zip);
                zip.closeEntry();
            }
        }
    }
}
