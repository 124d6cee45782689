/*
 * Immutable value holding a portal user's identity, role and level, as GWDatabase builds it from a
 * stored user. Any field may be null, and role or level are null when the stored user has none.
 */
package com.esri.gw.data;

/** A portal user as the gateway sees it. */
public class GWUser {

    private final String username;
    private final String fullName;
    private final String email;
    private final GWUserRole role;
    private final GWUserLevel level;

    public GWUser(String username, String fullName, String email, GWUserRole role, GWUserLevel level) {
        this.username = username;
        this.fullName = fullName;
        this.email = email;
        this.role = role;
        this.level = level;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public GWUserRole getRole() {
        return role;
    }

    public GWUserLevel getLevel() {
        return level;
    }
}
