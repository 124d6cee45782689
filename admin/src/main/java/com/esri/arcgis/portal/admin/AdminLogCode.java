/*
 * Pairs each admin log and error code with its English text, some of which hold MessageFormat
 * placeholders such as {0} and {1}. message() returns the raw text, and
 * PortalException(AdminLogCode) uses that raw text, so its placeholders appear as written.
 * params() returns a separate LogCode whose text has the arguments filled in, as SiteManager does
 * for MACHINE_ALREADY_IN_SITE and SITE_CREATION_FAILED.
 */
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.discovery.logging.LogCode;

import java.text.MessageFormat;

/** Log and error codes of the admin core. */
public enum AdminLogCode implements LogCode {
    SITE_NOT_INITIALIZED("The site has not been created on this machine."),
    SITE_NOT_CONFIGURED("This machine is not part of a site."),
    SITE_UNAVAILABLE("The site is configured but not available."),
    SITE_CONFIGURED("This machine is already part of a site."),
    EXPORT_NOT_ALLOWED_ON_STANDBY_IN_HA("A site can not be exported from a standby machine."),
    IMPORT_NOT_ALLOWED_IN_HA("A site with more than one machine can not be imported."),
    DIR_PATH_EMPTY("The path of the {0} directory is empty."),
    UNZIPPING_TEMPLATE_CONTENT("Unzipping the template content."),
    COPYING_TEMPLATE_CONTENT("Copying the template content."),
    UNABLE_TO_UNZIP_PORTAL_CONTENT("Unable to set up the portal content."),
    COPYING_DIRECTORY_INACCESSIBLE("The content directory is not writable."),
    FAILED_TO_REGISTER_PORTAL_DIR("Failed to register the {0} directory: {1}"),
    ERROR_AT_CHECK_UPDATE_URL("Failed to update the item URLs: {0}"),
    SHARED_CONTENT_FOLDER_EMPTY("The content directory path is empty."),
    SHARED_CONTENT_FOLDER_NOT_EXISTS("The content directory does not exist."),
    SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS("The content directory is not writable."),
    SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER("The content directory has no items folder."),
    SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE("The site is configured but its content is not accessible."),
    RENAME_DIR_FAILED("Failed to rename the directory {0}."),
    IMPORT_CONTENT_FAILED("Failed to import the content."),
    ADMIN_CREDENTIALS_REQUIRED("The administrator's name and password are required."),
    CONTENT_STORE_INVALID("The content store is not valid: {0}"),
    CONTENT_STORE_HOLDS_SITE("The content directory already holds a site; join it instead."),
    NO_SITE_IN_CONTENT_STORE("The content directory holds no site."),
    INVALID_CREDENTIALS("Invalid administrator name or password."),
    MACHINE_ALREADY_IN_SITE("The machine {0} is already part of the site."),
    SITE_CREATION_FAILED("Failed to create the site: {0}"),
    DIR_NOT_ACCESSIBLE("The {0} directory {1} does not exist or is not writable."),
    ARCHIVE_NOT_FOUND("The site archive {0} was not found or is not valid.");

    private final String msg;

    AdminLogCode(String msg) {
        this.msg = msg;
    }

    /**
     * Unformatted: for DIR_PATH_EMPTY this returns the text with {0} still in it.
     */
    public String message() {
        return msg;
    }

    /**
     * The cast hands the strings to MessageFormat as its argument array, and the lambda formats
     * again on each message() call. For example, FAILED_TO_REGISTER_PORTAL_DIR.params("index",
     * "denied") gives "Failed to register the index directory: denied". With too few arguments, an
     * unfilled placeholder such as {1} stays in the text.
     */
    public LogCode params(String... args) {
        return () -> MessageFormat.format(msg, (Object[]) args);
    }
}
