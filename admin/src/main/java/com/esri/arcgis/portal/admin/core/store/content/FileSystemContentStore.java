/*
 * Keeps portal content in a directory tree rooted at the base directory inherited from
 * FileObjectStore, and reads and writes the properties, JSON and key files kept inside it. Setup
 * methods fill that tree from a source directory, a template zip or a template directory, and
 * rewrite gateway and home configuration files to point at it. Backup support copies chosen
 * subtrees out, renames the tree aside before a full restore, and copies an import back in with
 * validation. Path segments come from the decoded strings table, which the static initializer
 * fills when the class loads, before any method runs. Item URLs are rewritten in parallel on a
 * short-lived thread pool.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import com.esri.arcgis.discovery.CommonLogCode;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.persistence.objectstore.file.FileObjectStore;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.ZipUtil;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.core.util.URLUpdaterCallable;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class FileSystemContentStore extends FileObjectStore implements ContentStore {
	
    /**
     * Each instance builds its own admin logger from the default log, etc and stats locations;
     * several methods below build a fresh logger the same way instead of using this field.
     */
    private Logger logger = LoggerFactory.getPortalAdminLogger(
			PathLocator.getDefaultLogHomeDir(),
			PathLocator.getEtcDir(false),
			PathLocator.getDefaultStatsDir());
    /**
     * Set once by the static initializer from the first encoded literal, kept apart from the
     * strings table.
     */
    private static final String extraString;
    /**
     * Number of worker threads, and also the number of slices that updateItemUrls cuts its item
     * list into.
     */
    private int threadCount = 10;
    /**
     * This initializer depends on threadCount being declared above it: instance fields are set in
     * textual order, so moving threadCount below would make the pool size 0, and
     * newFixedThreadPool rejects 0 with IllegalArgumentException.
     */
    ExecutorService executor = Executors.newFixedThreadPool(this.threadCount);
    CompletionService<Void> completionService = 
        new ExecutorCompletionService(this.executor);
    /**
     * Decoded path segments, keys and messages, looked up by fixed index throughout the class;
     * filled once in the static initializer.
     */
    private static final String[] strings;

    public FileSystemContentStore(String basedir) {
        super(basedir);
    }

    /**
     * Fills the contents subdirectory from the template, either when it is missing or empty, or
     * when overWrite is true. An empty directory gets the template zip unpacked into the base
     * directory's parent, while a non-empty one being overwritten gets the template directory
     * copied over it. Any failure, including the empty-path check thrown inside the try, reaches
     * the caller as UNABLE_TO_UNZIP_PORTAL_CONTENT.
     */
    public void configurePortalContent(boolean overWrite) {
        try {
            if ((this.basedir == null) || (this.basedir.isEmpty())) {
                throw new PortalException(
                    AdminLogCode.DIR_PATH_EMPTY.params(
                    new String[] { strings[28] }).message());
            }

            File contentsDir = new File(
                this.basedir + File.separator + strings[29]);

            // The three branches below set this flag for a directory that is missing (created
            // here), empty, or present with overWrite requested; a populated directory without
            // overWrite leaves it false.
            boolean unzip = false;

            if (!contentsDir.exists()) {
                contentsDir.mkdir();
                unzip = true;
            } else if (contentsDir.list().length == 0) {
                unzip = true;
            } else if (overWrite) {
                unzip = true;
            }

            if (!unzip) {
                return;
            }

            // Re-checked after the decision: a directory that was just created or found empty is
            // unpacked from the zip, while only the overWrite case with existing files reaches the
            // directory copy.
            if ((contentsDir.isDirectory()) && (contentsDir.list().length == 0))
            {
                this.logger.log(Level.INFO, 
                    AdminLogCode.UNZIPPING_TEMPLATE_CONTENT, new String[0]);
                String contentZipPath = PathFinder.getTemplateDir() + 
                    File.separator + strings[30] + 
                    strings[27];

                File contentZip = new File(contentZipPath);
                if (contentZip.exists()) {
                    // The zip is extracted into the parent of the base directory, so the archive's
                    // own top-level folder is expected to recreate the contents path; a missing
                    // zip is skipped silently.
                    ZipUtil.unzip(contentZipPath, new File(this.basedir)
                        .getParent());
                }
            } else {
                this.logger.log(Level.INFO, 
                    AdminLogCode.COPYING_TEMPLATE_CONTENT, new String[0]);
                FileUtil.copyDir(PathFinder.getTemplateDir() + File.separator + 
                    strings[31], 
                    contentsDir.getAbsolutePath(), true);
            }
        } catch (Exception e) {
            throw new PortalException(
                AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
        }
    }

    /**
     * Prepares the base directory itself as the contents directory. It is created if absent, and
     * otherwise it must be writable. Content then comes from a source directory named in a config
     * properties file when that source exists and is non-empty; failing that, it comes from the
     * template zip.
     */
    public void configurePortalContent() {
        if ((this.basedir == null) || (this.basedir.isEmpty())) {
            throw new PortalException(
                AdminLogCode.DIR_PATH_EMPTY.params(
                new String[] { strings[109] }).message());
        }
        File contentsDir = new File(this.basedir);

        if (!contentsDir.exists()) {
            contentsDir.mkdir();
        }  
        else
        {
            try {
                // Throws a PortalException when the existing directory is not writable; rethrow
                // passes it, or any error from the check itself, through unchanged rather than
                // wrapping it.
                if (!FileUtil.canWrite(this.basedir)) {
                    throw new PortalException(AdminLogCode.COPYING_DIRECTORY_INACCESSIBLE);
                }
            } catch (Exception e) {
                throw rethrow(e);
            }
        }

        try {
            // Stops quietly when the path exists but is a regular file, or when mkdir above
            // failed.
            if (!contentsDir.isDirectory())
              return;
            String configFilePath = PathFinder.getConfigDir() + File.separator + 
                strings[113];

            PropertiesConfiguration config = 
                new PropertiesConfiguration(configFilePath);
            // Base path read from the config properties file; if the key is missing this is null,
            // and the source path becomes the text "null" plus the sub-path, which then simply
            // doesn't exist.
            String basePath = config.getString(strings[110]);

            String sourceDirPath = basePath + File.separator + 
                strings[112];
            File sourceDir = new File(sourceDirPath);
            // A populated source directory is copied only into an empty contents directory; either
            // way the method returns here and never falls back to the zip.
            if ((sourceDir.exists()) && (sourceDir.list().length != 0))
            {
                if ((contentsDir.exists()) && 
                    (contentsDir.list().length == 0)) {
                    this.logger.log(Level.INFO, 
                        AdminLogCode.COPYING_TEMPLATE_CONTENT, 
                        new String[0]);
                    FileUtil.copyDir(sourceDirPath, contentsDir.getAbsolutePath(), true);
                }
                return;
            }

            // Reached only when the source directory is missing or empty; unlike the overloaded
            // method, this unzips even if the contents directory already holds files.
            this.logger.log(Level.INFO, AdminLogCode.UNZIPPING_TEMPLATE_CONTENT, new String[0]);
            String contentZipPath = PathFinder.getTemplateDir() + 
                File.separator + 
                strings[108] + 
                strings[111];

            File contentZip = new File(contentZipPath);
            if (contentZip.exists())
                ZipUtil.unzip(contentZipPath, contentsDir.getParent());
        } catch (Exception e) {
            throw new PortalException(
                AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
        }
    }

    /**
     * Prepares content, then registers it with the gateway in three steps: it sets the content
     * directory path and clears three other keys in the gateway properties, rewrites one text
     * token in the portal XML, and rewrites another in a home-directory config file. The edits are
     * not rolled back, so a later failure leaves the earlier files changed; every failure is
     * logged as SEVERE and rethrown wrapped.
     */
    public void configureSharingAPI() {
        try {
            configurePortalContent();
            String propFilePath = PathFinder.getGwConfigPropertiesFilePath();
            EnhancedProperties props = new EnhancedProperties(propFilePath);
            File contentsDir = new File(this.basedir);
            // The property writes run before save, so none reach disk if any earlier step throws.
            props.setProperty(strings[84], 
                strings[85]);
            props.setProperty(strings[89], 
                contentsDir.getAbsolutePath());
            props.setProperty(strings[95], "");
            props.setProperty(strings[86], "");
            props.setProperty(strings[87], "");
            props.save();

            String portalXmlPath = PathFinder.getGWConfigPortalXmlFilePath();
            String fileString = FileUtil.readFileAsString(portalXmlPath);
            // Plain substring replacement of every occurrence; if the token is absent the file is
            // rewritten unchanged.
            fileString = fileString.replace(strings[88], 
                strings[93]);
            FileUtil.writeStringToFile(portalXmlPath, fileString, true);

            String homeConfigPath = 
            	PathFinder.getPortalHomeDir() +
                File.separator + 
                strings[94] + File.separator + 
                strings[92] + 
                File.separatorChar + 
                strings[91];

            fileString = FileUtil.readFileAsString(homeConfigPath);
            fileString = fileString.replace(strings[82], 
                strings[83]);
            FileUtil.writeStringToFile(homeConfigPath, fileString, true);
        }
        catch (Exception e) {
            this.logger.debug(e);
            this.logger.log(Level.SEVERE, 
                AdminLogCode.FAILED_TO_REGISTER_PORTAL_DIR.params(
                new String[] { strings[90], 
                e.getLocalizedMessage() }), 
                new String[0]);
            throw new PortalException(e);
        }
    }

    /**
     * Copies one file from the config directory into a fixed subdirectory of the content tree,
     * overwriting any earlier copy; it does nothing when the source file is absent.
     */
    public void storeArchivedPortalConfig()
    {
        try {
            File fileToBackup = new File(PathFinder.getConfigDir() + 
                File.separator + 
                strings[63]);

            if (fileToBackup.exists()) {
                String destDir = this.basedir + File.separator + 
                    strings[64] + File.separator + 
                    strings[66];

                String filePath = fileToBackup.getAbsolutePath();
                String destFilePath = destDir + File.separator + 
                    strings[65];

                FileUtil.copyFile(filePath, destFilePath, true);
            }
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }

    /**
     * Removes two fixed files from the HA config subdirectory of the content tree; each is deleted
     * only if present, so calling this repeatedly is harmless.
     */
    public void deleteHAConfigFiles()
        throws Exception
    {
        String haConfigDir = this.basedir + File.separator + 
            strings[25] + File.separator + 
            strings[24];

        String propFilePath = haConfigDir + File.separator + 
            strings[26];

        File file = new File(propFilePath);
        if (file.exists()) {
            file.delete();
        }
        String secondFilePath = haConfigDir + File.separator + 
            strings[23];

        file = new File(secondFilePath);
        if (file.exists())
            file.delete();
    }

    /**
     * Returns null both when the file is absent and when loading fails with a
     * ConfigurationException, so callers can't tell the two apart; other exceptions propagate.
     */
    public EnhancedProperties getPortalConfigProperties()
    {
        try
        {
            String portalConfigFile = this.basedir + File.separator + 
                strings[71] + File.separator + 
                strings[70] + File.separator + 
                strings[69];

            EnhancedProperties props = null;
            if (new File(portalConfigFile).exists())
                props = new EnhancedProperties(portalConfigFile);
            return props;
        }
        catch (ConfigurationException e) {
            this.logger.debug(e.getLocalizedMessage());
        }return null;
    }

    /**
     * Writes to whatever file the properties object is already bound to; a ConfigurationException
     * is logged at debug and rethrown as PortalException.
     */
    public void savePortalConfigProperties(EnhancedProperties properties)
    {
        try {
            properties.save();
        } catch (ConfigurationException e) {
            this.logger.debug(e.getLocalizedMessage());
            throw new PortalException(e);
        }
    }

    /**
     * Null when the node properties file doesn't exist or any error occurs while loading it.
     */
    public EnhancedProperties getNodesProperties() {
        try {
            String nodePropertiesFilePath = this.basedir + File.separator + 
                strings[33] + File.separator + 
                strings[35] + File.separator + 
                strings[34];

            EnhancedProperties nodeConfig = null;
            if (new File(nodePropertiesFilePath).exists())
                nodeConfig = new EnhancedProperties(nodePropertiesFilePath);
            return nodeConfig;
        } catch (Exception e) {
            this.logger.debug(e.getLocalizedMessage());
        }return null;
    }

    /**
     * An object already bound to a file is saved there; an unbound one, such as one built in
     * memory after getNodesProperties returned null, is first bound to the default path under the
     * base directory. That binding stays on the object for later saves.
     */
    public void saveNodesProperties(EnhancedProperties properties) {
        try {
            if (properties.getFile() != null) {
                properties.save();
                return;
            }

            String nodePropertiesFilePath = this.basedir + File.separator + 
                strings[115] + File.separator + 
                strings[114] + File.separator + 
                strings[116];

            properties.setFile(new File(nodePropertiesFilePath));
            properties.save();
        } catch (ConfigurationException e) {
            this.logger.debug(e.getLocalizedMessage());
            throw new PortalException(e);
        }
    }

    /**
     * Null when the file is absent; a file that exists but isn't valid JSON makes the JSONObject
     * constructor throw to the caller.
     */
    public JSONObject getPropertiesJson()
        throws Exception
    {
        String propFilePath = this.basedir + File.separator + 
            strings[80] + File.separator + 
            strings[81] + File.separator + 
            strings[79];

        if (new File(propFilePath).exists()) {
            String propString = FileUtil.readFileAsString(propFilePath);

            return new JSONObject(propString);
        }

        return null;
    }

    /**
     * Points two JSON config files in the content tree at a new base URL. Each file is edited only
     * if it exists and carries the expected nested object. The value is replaced with prefix +
     * sbaseURL + suffix only when it already ends with that suffix, which protects values that
     * were set by hand. The second file's path includes a segment read from AdminProperties.
     */
    public void updateHelperServices(String sbaseURL)
        throws Exception
    {
        String firstConfigPath = 
            this.basedir + 
            File.separator + 
            strings[38] + 
            File.separator + 
            strings[55] + 
            File.separator + 
            strings[48];

        if (new File(firstConfigPath).exists()) {
          JSONObject meta = new JSONObject(FileUtil.readFileAsString(firstConfigPath));
          if (meta.has(strings[49])) {
            JSONObject inConfig = meta.getJSONObject(strings[47]);
            if ((inConfig != null) && (inConfig.has(strings[42]))) {
              JSONObject inDep = inConfig.getJSONObject(strings[36]);
              if (inDep != null) {
                String suffix = strings[50];
                String currentValue = inDep.getString(strings[61]);
                // Values that do not end with the suffix are left untouched and the file is not
                // rewritten.
                if ((currentValue == null) || (currentValue.endsWith(suffix))) {
                  String baseUrl = strings[51] + sbaseURL + suffix;
                  inDep.put(strings[43], baseUrl);
                  inConfig.put(strings[39], inDep);
                  // The objects are modified in place and re-put up the chain before the whole
                  // document is serialized back over the file.
                  meta.put(strings[56], inConfig);
                  FileUtil.writeStringToFile(firstConfigPath, meta.toString(), true);
                }
              }
            }
          }
        }

        String secondConfigPath = 
            this.basedir + 
            File.separator + 
            strings[57] + 
            File.separator + 
            strings[41] + 
            File.separator + 
            AdminProperties.get(strings[62]) + 
            File.separator + 
            strings[54];
        // Same edit as the first file, with its own path, keys, prefix and suffix, applied
        // independently of whether the first file was changed.
        if (new File(secondConfigPath).exists()) {
          JSONObject meta = new JSONObject(FileUtil.readFileAsString(secondConfigPath));
          if (meta.has(strings[59])) {
            JSONObject inConfig = meta.getJSONObject(strings[53]);
            if ((inConfig != null) && 
              (inConfig.has(strings[45]))) {
              JSONObject inDep = inConfig.getJSONObject(strings[44]);
              if (inDep != null) {
                String suffix = strings[40];
                String currentValue = inDep.getString(strings[60]);
                if ((currentValue == null) || (currentValue.endsWith(suffix))) {
                  String baseUrl = strings[58] + 
                    sbaseURL + suffix;

                  inDep.put(strings[37], baseUrl);
                  inConfig.put(strings[46], inDep);
                  meta.put(strings[52], inConfig);
                  FileUtil.writeStringToFile(secondConfigPath, meta.toString(), true);
                }
              }
            }
          }
        }
    }

    /**
     * Rewrites URLs inside item files by pairing each item path listed in a template file with its
     * tokenized template copy. The pairs are then handed, in slices, to URLUpdaterCallable tasks
     * on a fresh pool. Task failures are logged as a warning and not rethrown, so the call can
     * return normally after a partial update.
     */
    public void updateItemUrls(String baseUrl, Map<String, String> patterns)
        throws Exception
    {
        // Keys are the item file paths under the base directory and values the matching tokenized
        // template paths, so the same relative line listed twice yields one entry.
        Map urlMap = new HashMap();

        String templatePath = null;
        String itemPath = null;
        BufferedReader br = new BufferedReader(
            new FileReader(
            PathFinder.getTemplateDir() + File.separator + 
            strings[72]));
        String line;
        while ((line = br.readLine()) != null) {
            String relativePath = line.replace("", File.separator);
            itemPath = this.basedir + relativePath;
            templatePath = PathFinder
                .getTokenizedFilesDir(false) + File.separator + 
                relativePath;
            urlMap.put(itemPath, templatePath);
        }
        br.close();

        ExecutorService executor = 
            Executors.newFixedThreadPool(this.threadCount);
        CompletionService completionService = 
            new ExecutorCompletionService(executor);
        try {
            List itemsList = new ArrayList(urlMap.keySet());
            int size = itemsList.size();
            // Slice length is the ceiling of size / threadCount; for example, 25 items with 10
            // threads gives 25/10 = 2 with remainder 5, so count becomes 3.
            int count = size / this.threadCount;
            int remainder = size % this.threadCount;
            if (remainder > 0) {
                count++;
            }
            int submitted = 0;
            // With 25 items and count 3, slices are [0,3), [3,6) … [21,24), then i = 8 gives
            // [24,27), clipped to [24,25); i = 9 starts at 27, which is at least 25, so the loop
            // breaks with 9 tasks submitted. An empty list submits none.
            for (int i = 0; i < this.threadCount; i++) {
                int from = i * count;
                int to = (i + 1) * count;
                if (from >= itemsList.size()) {
                  break;
                }
                // The last thread's slice is stretched to the end of the list, so no trailing
                // items are dropped.
                if ((to > itemsList.size()) || (i + 1 == this.threadCount)) {
                    to = itemsList.size();
                }
                completionService.submit(new URLUpdaterCallable(itemsList
                    .subList(from, to), urlMap, patterns, this.logger));
                submitted++;
            }
            // Waits for exactly as many results as tasks were submitted; get rethrows a task's
            // failure as ExecutionException, which ends the wait early and lands in the catch
            // below.
            for (int i = 0; i < submitted; i++)
                completionService.take().get();
        }
        catch (Exception ex) {
            this.logger.debug(ex);
            this.logger.log(Level.WARNING, 
                AdminLogCode.ERROR_AT_CHECK_UPDATE_URL, new String[] { 
                ex.getLocalizedMessage() });
        }
        finally {
            // The pool is shut down on every path, but shutdown doesn't cancel tasks still running
            // after an early failure.
            executor.shutdown();
        }
    }

    /**
     * Checks run in a fixed order, and the first failure throws a PortalException with its own
     * code: empty path, missing directory, not writable, and finally a missing or non-directory
     * items subfolder.
     */
    public void validateSharedContent() throws Exception
    {
        if (this.basedir.isEmpty()) {
            throw new PortalException(
                AdminLogCode.SHARED_CONTENT_FOLDER_EMPTY);
        }
        if (!new File(this.basedir).exists()) {
            throw new PortalException(
                AdminLogCode.SHARED_CONTENT_FOLDER_NOT_EXISTS);
        }
        if (!FileUtil.canWrite(this.basedir))
        {
            throw new PortalException(
                AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS);
        }

        String contentsDir = this.basedir + File.separator + 
            strings[32];
        if ((new File(contentsDir).exists()) && 
            (new File(contentsDir).isDirectory())) 
            return;
        throw new PortalException(
            AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER);
    }

    /**
     * Passes the product config file from the config directory to ConfigUtil together with the
     * canonical path of the content directory's parent; nothing happens if the product file is
     * absent.
     */
    public void updateProductConfiguration() throws Exception
    {
        String product = strings[76];
        File productFile = new File(PathFinder.getConfigDir() + File.separatorChar + product);

        InputStream productFileInputStream = null;
        try {
            if (productFile.exists()) {
                productFileInputStream = new FileInputStream(productFile);

                File parentDir = new File(this.basedir).getParentFile();
                // getParentFile is null for a path with no parent component, such as a bare
                // relative name, so that case is refused before ConfigUtil is called.
                if (parentDir == null) {
                    throw new PortalException(strings[77] + 
                        this.basedir);
                }

                ConfigUtil.updateProductConfiguration(
                    productFileInputStream, productFile.getCanonicalPath(), 
                    strings[78], 
                    parentDir.getCanonicalPath());
            }
        }
        finally
        {
            // Close errors are swallowed so they can't hide an exception from the try block.
            try {
                if (productFileInputStream != null)
                    productFileInputStream.close();
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Reports the content store as invalid when validateSharedContent throws or when the base
     * directory exists but is empty, logging SEVERE in either case instead of throwing.
     */
    public boolean validateContentStore() {
        boolean isValidContent = true;
        File sharedContentDir = new File(this.basedir);
        try {
            validateSharedContent();
        } catch (Exception e) {
            LoggerFactory.getPortalAdminLogger(
            		PathLocator.getDefaultLogHomeDir(),
            		PathLocator.getEtcDir(false),
            		PathLocator.getDefaultStatsDir()).log(Level.SEVERE, 
                AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE, 
                new String[0]);

            isValidContent = false;
        }

        // An existing but empty directory passes the earlier checks only if it has an items
        // subfolder, so in practice this catches a state the earlier call would already reject; it
        // never fires for a missing path because isDirectory is then false.
        if ((sharedContentDir.isDirectory()) && 
            (sharedContentDir.list().length == 0)) {
            isValidContent = false;
        }

        if (!isValidContent) {
            LoggerFactory.getPortalAdminLogger(
            		PathLocator.getDefaultLogHomeDir(),
            		PathLocator.getEtcDir(false),
            		PathLocator.getDefaultStatsDir())
            		.log(Level.SEVERE, 
            		AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE, 
            		new String[0]);
        }

        return isValidContent;
    }

    /**
     * Same save rule as saveNodesProperties: a bound file is saved directly, otherwise the object
     * is bound to the default HA properties path and then saved.
     */
    public void savePortalHAConfigProperties(EnhancedProperties properties) { try {
            if (properties.getFile() != null) {
                properties.save();
                return;
            }
            String propFilePath = this.basedir + File.separator + 
                strings[104] + File.separator + 
                strings[106] + File.separator + 
                strings[105];

            properties.setFile(new File(propFilePath));
            properties.save();
        } catch (ConfigurationException e) {
            this.logger.debug(e.getLocalizedMessage());
            throw new PortalException(e);
        }
    }

    /**
     * Null when the HA properties file is absent or cannot be loaded; errors are logged at debug
     * only.
     */
    public EnhancedProperties getPortalHAConfigProperties()
    {
        try
        {
            String portalConfigFile = this.basedir + File.separator + 
                strings[20] + File.separator + 
                strings[19] + File.separator + 
                strings[18];

            EnhancedProperties props = null;
            if (new File(portalConfigFile).exists())
                props = new EnhancedProperties(portalConfigFile);
            return props;
        }
        catch (Exception e) {
            this.logger.debug(e.getLocalizedMessage());
        }return null;
    }

    /**
     * Null when the site key file is missing or unreadable, or isn't valid JSON; the cause is
     * logged at debug.
     */
    public JSONObject getSiteKeyJson()
    {
        JSONObject json = null;
        try {
            String siteKeyPath = this.basedir + File.separator + 
                strings[67];

            if (!new File(siteKeyPath).exists()) {
                return json;
            }

            json = new JSONObject(FileUtil.readFileAsString(siteKeyPath));
        } catch (Exception e) {
          LoggerFactory.getPortalAdminLogger(
              PathLocator.getDefaultLogHomeDir(),
              PathLocator.getEtcDir(false),
              PathLocator.getDefaultStatsDir()).debug(strings[68] + 
              e.getLocalizedMessage());
        }
        return json;
    }

    /**
     * Stores siteConfig.toString() in a fixed file under the base directory, overwriting it. Write
     * failures are only logged at debug, so the caller gets no sign the key wasn't stored.
     */
    public void storeSiteKeyToContent(SiteConfig siteConfig)
    {
        try {
            FileUtil.writeStringToFile(this.basedir + File.separator + 
                strings[22], siteConfig.toString(), true);
        }
        catch (Exception e) {
          LoggerFactory.getPortalAdminLogger(
              PathLocator.getDefaultLogHomeDir(),
              PathLocator.getEtcDir(false),
              PathLocator.getDefaultStatsDir()).debug(strings[21] + 
              e.getLocalizedMessage());
        }
    }

    /**
     * Copies chosen parts of the content tree into destContentDir: three fixed subtrees, one
     * optional subtree, and each item listed in updatedItemIds. Afterwards the destination is
     * checked with ConfigUtil.validateContentDir, and copy or validation errors propagate; prefix
     * is not used.
     */
    public void exportContentStore(String destContentDir, String prefix, List<String> updatedItemIds) throws Exception
    {
        String firstSourceDir = this.basedir + File.separator + 
            strings[0] + File.separator + 
            strings[14];

        String firstDestDir = destContentDir + File.separator + 
            strings[3] + File.separator + 
            strings[4];

        // A HashMap keyed by source path: listing an item id twice yields one copy, and entries
        // are not kept in insertion order.
        Map sourceDestMap = new HashMap();
        sourceDestMap.put(firstSourceDir, firstDestDir);

        String secondSourceDir = this.basedir + File.separator + 
            strings[10] + File.separator + 
            strings[7];

        String secondDestDir = destContentDir + File.separator + strings[5] + File.separator + strings[8];

        sourceDestMap.put(secondSourceDir, secondDestDir);

        String thirdSourcePath = this.basedir + File.separator + 
            strings[11] + File.separator + 
            strings[9];

        String thirdDestPath = destContentDir + File.separator + 
            strings[6] + File.separator + strings[15];

        sourceDestMap.put(thirdSourcePath, thirdDestPath);

        String optionalSourcePath = this.basedir + File.separator + 
            strings[1] + File.separator + 
            strings[17];

        // The optional subtree is added only when it exists in the source, so a missing one
        // doesn't fail the export.
        if (new File(optionalSourcePath).exists()) {
            String optionalDestPath = destContentDir + File.separator + 
                strings[2] + File.separator + 
                strings[16];

            sourceDestMap.put(optionalSourcePath, optionalDestPath);
        }

        // Item sources and destinations are each built from their own folder segment plus the item
        // id; an empty list copies only the fixed subtrees.
        for (String item : updatedItemIds) {
            String sourceItemFile = this.basedir + File.separator + 
                strings[12] + File.separator + item;

            String destItemFile = destContentDir + File.separator + 
                strings[13] + File.separator + item;

            sourceDestMap.put(sourceItemFile, destItemFile);
        }

        ConfigUtil.copyDirs(sourceDestMap, true);

        ConfigUtil.validateContentDir(destContentDir);
    }

    /**
     * Only FULL mode acts: it moves the current base directory aside by renaming it to the same
     * path plus a dot and the current millisecond count, so the import starts from an empty
     * location. Other modes leave the directory as it is.
     */
    public void preImportConfiguration(String backupPath, String objectStore, BackupRestoreMode mode) throws ImportSiteException
    {
        if (mode == BackupRestoreMode.FULL)
            try {
                FileUtil.renameTo(this.basedir, 
                    this.basedir + "." + 
                    System.currentTimeMillis());
            }
            catch (Exception ex) {
                this.logger.log(Level.WARNING, 
                    AdminLogCode.RENAME_DIR_FAILED.params(this.basedir), 
                    new String[0]);
                throw new ImportSiteException(AdminLogCode.RENAME_DIR_FAILED.params(this.basedir).message());
            }
    }

    /**
     * Copies the imported content over the base directory and validates it, retrying copy and
     * validation once more if either fails; a second failure is logged as SEVERE and thrown as
     * IMPORT_CONTENT_FAILED. After a successful import one fixed subdirectory is deleted, and its
     * outcome is logged as verbose or warning.
     */
    public void importContentStore(String contentImportPath)
    {
        try
        {
            this.logger.log(Level.INFO, CommonLogCode.NO_CODE, 
                new String[] { strings[97] });
            try {
                ConfigUtil.copyDir(contentImportPath, this.basedir, true);

                this.logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, 
                    new String[] { strings[100] });

                ConfigUtil.validateContentDir(this.basedir);
            } catch (Exception ex) {
                // The retry repeats the same copy and validation; an exception here goes to the
                // outer catch.
                ConfigUtil.copyDir(contentImportPath, this.basedir, true);
                ConfigUtil.validateContentDir(this.basedir);
            }
        } catch (Exception e) {
            this.logger.debug(e.getLocalizedMessage());
            this.logger.log(Level.SEVERE, AdminLogCode.IMPORT_CONTENT_FAILED, new String[0]);
            throw new PortalException(AdminLogCode.IMPORT_CONTENT_FAILED.message());
        }
        if ((this.basedir == null) || (this.basedir.isEmpty())) {
            return;
        }
        String subDirPath = this.basedir + File.separator + 
            strings[101] + 
            File.separator + strings[98];

        if (new File(subDirPath).exists()) {
            this.logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, 
                new String[] { strings[102] });
            // deleteDir reporting false only logs a warning; the import is still treated as
            // successful.
            if (FileUtil.deleteDir(subDirPath)) {
                this.logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, 
                    new String[] { strings[99] });
            }
            else
                this.logger.log(Level.WARNING, CommonLogCode.NO_CODE, 
                    new String[] { strings[96] });
        }
    }

    /**
     * Builds a store from the content store JSON in the backup and compares its directory with
     * this one, returning true when they differ. Any error also returns true, including a
     * ClassCastException if the built store isn't a FileSystemContentStore.
     */
    public boolean isDirUpdateRequired(String backupPath)
    {
        try
        {
            String contentJson = ConfigUtil.getContentStoreJson(backupPath);

            ContentStore importContentStore = ConfigUtil.validateAndCreateStore(
                strings[103], 
                contentJson);
            try
            {
                return 
                    !FileUtil.isSameDir(new File(this.basedir), new File(((FileSystemContentStore)importContentStore).basedir));
            }
            catch (Exception e)
            {
                throw e;
            }
        } catch (Exception e) {
            this.logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { e.getLocalizedMessage() });
        }
        
        return true;
    }

    /**
     * Ensures a staging subdirectory exists under the base directory and passes
     * ConfigUtil.validateDir before returning its path. A failed mkdir is only caught by that
     * validation, and every failure becomes a PortalException carrying just the original message.
     */
    public String getDBStagingDir()
        throws Exception
    {
        String dbStagingDir = null;
        try {
            if ((this.basedir == null) || (this.basedir.isEmpty())) {
              throw new PortalException(
                AdminLogCode.DIR_PATH_EMPTY.params(
                new String[] { strings[74] }).message());
            }
            dbStagingDir = this.basedir + File.separator + 
                strings[73];

            if(!new File(dbStagingDir).exists())
              new File(dbStagingDir).mkdir();
            ConfigUtil.validateDir(strings[75], dbStagingDir);
            return dbStagingDir;
        } catch (Exception e) {
            throw new PortalException(e.getLocalizedMessage());
        }
    }

    /**
     * Reads an item file relative to the items directory, returning null when the path leaves that
     * directory, when the file doesn't exist, or when reading fails.
     */
    public String getContent(String path) throws Exception
    {
        String content = null;
        try {
            String itemsDir = this.basedir + File.separator + 
                strings[107];
            String itemPath = itemsDir + File.separator + path;

            File itemsBase = new File(itemsDir).getCanonicalFile();
            File itemFile = new File(itemPath).getCanonicalFile();
            // Both paths are made canonical first so that "..", "." and symbolic links are
            // resolved; for instance, "../../x" resolves outside the items directory and is
            // rejected, while "a/../b" stays inside and is allowed.
            if (!itemFile.toPath().startsWith(itemsBase.toPath())) {
                return content;
            }

            if (!new File(itemPath).exists()) {
                return content;
            }

            content = FileUtil.readFileAsString(itemPath);
        } catch (Exception e) {
            this.logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[] { e.getLocalizedMessage() });
        }
        return content;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Each character is XORed with a key chosen by its position modulo 5, cycling through 57, 64,
     * 57, 64, 67; for instance, position 7 gives 7 % 5 = 2, so key 57. XOR is its own inverse, so
     * the same routine maps values both ways.
     */
    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded values share one String instance across the table.
        return new String(chars).intern();
    }
    
    // Decodes the string table; the first entry is kept on its own, the rest fill strings.
    static
    {
      extraString = decode("");
      String[] encoded = {
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", ""
      };
      // Decoded entries keep the same index as their encoded literal, which is what every
      // strings[n] lookup above relies on.
      String[] decoded = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
          decoded[i] = decode(encoded[i]);
      }
      strings = decoded;
    }
}
