/*
 * Log codes of the gateway, each holding a MessageFormat pattern. message() gives the raw pattern,
 * and params(...) binds arguments into a LogCode that PortalLogger.log can take.
 */
package com.esri.gw.logging;

import com.esri.arcgis.discovery.logging.LogCode;

import java.text.MessageFormat;

public enum GWLogCode implements LogCode {
    UNABLE_TO_CLEAR_CACHE("Unable to clear the gateway cache: {0}"),
    FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME("Failed to configure the portal URLs from the local host name: {0}"),
    FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY("Failed to configure the portal URLs from the Web context URL property: {0}"),
    FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR("Failed to configure the portal URLs from the registered Web Adaptor: {0}"),
    ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED("The entitlements scheduler cannot be configured: {0}"),
    FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE("Failed to register the account of {0} ({1}): the licensed number of users is reached."),
    FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE("Failed to sign in a member: the licence for {0} is exceeded."),
    FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS("Failed to apply the scheduled entitlements: {0}"),
    ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED("The entitlements effective from {0} were applied.");

    private final String msg;

    GWLogCode(String msg) {
        this.msg = msg;
    }

    public String message() {
        return msg;
    }

    /**
     * The returned lambda formats on each call with the captured arguments in order, e.g.
     * FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE.params("ann", "org1") gives "...account of ann
     * (org1)...". MessageFormat also formats numbers by locale, so 1200 may appear as 1,200.
     */
    public LogCode params(Object... args) {
        return () -> MessageFormat.format(msg, args);
    }
}
