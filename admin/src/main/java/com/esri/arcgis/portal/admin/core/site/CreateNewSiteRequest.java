/*
 * A plain holder that validates nothing. createNewSite requires a non-blank username and password.
 * It also changes the admin User in place, replacing its password with the encrypted text and
 * setting its role, so after the call this request's user no longer holds the clear password.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.portal.admin.core.security.User;

/** What createNewSite needs: the first administrator, the content store and this machine's admin URL. */
public class CreateNewSiteRequest {

    private User initialAdminUser;
    private String contentStoreJson;
    private String adminURL;

    public void setInitialAdminUser(User initialAdminUser) {
        this.initialAdminUser = initialAdminUser;
    }

    public void setContentStoreJson(String contentStoreJson) {
        this.contentStoreJson = contentStoreJson;
    }

    public void setAdminURL(String adminURL) {
        this.adminURL = adminURL;
    }

    public User getInitialAdminUser() {
        return initialAdminUser;
    }

    public String getContentStoreJson() {
        return contentStoreJson;
    }

    public String getAdminURL() {
        return adminURL;
    }
}
