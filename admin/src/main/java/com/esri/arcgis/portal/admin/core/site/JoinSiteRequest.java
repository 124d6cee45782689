/*
 * A plain holder. joinSite requires a non-blank user name and password, compares the password with
 * the stored admin password after decrypting it, and records machineAdminUrl unchecked in this
 * machine's document.
 */
package com.esri.arcgis.portal.admin.core.site;

/** What joinSite needs: an administrator's credentials and the site's content store. */
public class JoinSiteRequest {

    private String machineAdminUrl;
    private String userName;
    private String password;
    private String contentStoreJson;

    public void setMachineAdminUrl(String machineAdminUrl) {
        this.machineAdminUrl = machineAdminUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setContentStoreJson(String contentStoreJson) {
        this.contentStoreJson = contentStoreJson;
    }

    public String getMachineAdminUrl() {
        return machineAdminUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getContentStoreJson() {
        return contentStoreJson;
    }
}
