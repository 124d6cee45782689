/*
 * Names a user's organization roles; fromString trims and lower-cases with Locale.ROOT, so
 * "Account_Admin " gives account_admin, matching the lower-case constant names.
 */
package com.esri.gw.data;

import java.util.Locale;

/** The roles a portal user has in its organization. */
public enum GWUserRole {
    account_admin, account_publisher, account_user;

    /** The role named, ignoring case; IllegalArgumentException when unknown. */
    public static GWUserRole fromString(String s) {
        return valueOf(s.trim().toLowerCase(Locale.ROOT));
    }
}
