/*
 * Reads users and item provisions straight from the site's config store on each call and keeps no
 * state. getItemOrgEntitlementsSignature walks an item's provision document down to one
 * purchaser's signature. getAccountUsers loads every user document, then sorts, filters and pages
 * it in memory before mapping each user to a GWUser.
 */
package com.esri.gw.db;

import com.esri.arcgis.portal.admin.core.security.User;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONObject;

/** The portal's users (documents users/*) and item provisions (gw/provisions/<itemId>) from the site's config store. */
public class GWDatabase {

    public static final String PROVISIONS = "gw/provisions/";

    /** The signed org entitlements applied to the item's provision for the account. */
    public GWItemOrgEntitlementSignature getItemOrgEntitlementsSignature(String itemId, String purchaserAccountId) {
        JSONObject all = ConfigStoreFactory.getConfigStore().getDocument(PROVISIONS + itemId);
        // The provision document maps purchaser account ids to provisions; a missing document,
        // account entry or signature all lead to the NoSuchElementException below.
        JSONObject provision = all == null ? null : all.optJSONObject(purchaserAccountId);
        JSONObject sig = provision == null ? null : provision.optJSONObject("entitlementsSignature");
        if (sig == null) {
            throw new NoSuchElementException("No signed org entitlements for item " + itemId + " and account "
                    + purchaserAccountId);
        }
        return GWItemOrgEntitlementSignature.fromJSON(sig);
    }

    // one account per site; role/level null = any; sorted by sortField (username when empty); num <= 0 = all
    public List<GWUser> getAccountUsers(String accountId, int start, int num, String sortField, boolean descending,
            Object filter1, Object filter2, Object filter3, Object filter4, GWUserRole role, GWUserLevel level,
            Object filter5) {
        String field = sortField == null || sortField.isEmpty() ? "username" : sortField;
        List<JSONObject> docs = new ArrayList<>(ConfigStoreFactory.getConfigStore().getDocuments("users"));
        // Sorts on the document's raw field as text, with a missing field read as empty, so
        // numbers order as strings and users without the field come first when ascending.
        Comparator<JSONObject> order = Comparator.comparing(d -> d.optString(field, ""));
        docs.sort(descending ? order.reversed() : order);
        List<GWUser> users = new ArrayList<>();
        int skipped = 0;
        for (JSONObject doc : docs) {
            GWUser u = toGWUser(User.fromJSON(doc));
            // Filtering happens before paging, so start counts matching users only; a user with no
            // role or no level is dropped whenever that filter is set.
            if ((role != null && role != u.getRole()) || (level != null && level != u.getLevel())) {
                continue;
            }
            // With start 1 the first match sees 0 < 1 and is skipped, and the second sees 1 < 1
            // and is kept; the test's start 1, num 2 over admin, anna, bob, carol, dave gives
            // anna, bob.
            if (skipped++ < start) {
                continue;
            }
            users.add(u);
            if (num > 0 && users.size() == num) {
                break;
            }
        }
        return users;
    }

    /**
     * An empty or null role and a null level become null; an unknown name throws
     * IllegalArgumentException, which ends the whole listing.
     */
    private static GWUser toGWUser(User u) {
        String role = u.getRole();
        Object level = u.getUserLevel();
        return new GWUser(u.getUsername(), u.getFullName(), u.getEmail(),
                role == null || role.isEmpty() ? null : GWUserRole.fromString(role),
                level == null ? null : GWUserLevel.fromString(level.toString()));
    }
}
