/*
 * Keeps marketplace listings, registered apps, provisions and verified entitlements as JSON
 * documents in the config store, each keyed by a prefix plus the item id. All provisions of one
 * item sit in one document that maps purchaser account id to provision JSON, so save reads the
 * whole document, adds one entry and writes it back. provisionOrgEntitlementsVerifySignature must
 * store a verified record for an item before provisionOrgEntitlements will apply entitlements to
 * it. The store is fetched from ConfigStoreFactory anew on every access.
 */
package com.esri.gw.content;

import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.gw.GWLicenseManager;
import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.pro.GWProConfigPortalInitializer;
import com.esri.gw.security.comm.GWSignatureVerifier;

import org.json.JSONArray;
import org.json.JSONObject;

/** The gateway's marketplace content, kept as documents under gw/ in the site's config store. */
public class GWContent {

    /**
     * Keys are prefix plus item id, e.g. "gw/listings/" + "a1" gives "gw/listings/a1".
     */
    private static final String LISTINGS = "gw/listings/";
    private static final String APPS = "gw/registeredApps/";
    private static final String VERIFIED = "gw/verifiedEntitlements/";

    private String proxyServerBaseUrl;
    private String proxyServerBaseUrlHttps;
    private GWLicenseManager licenseManager;

    public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
        this.proxyServerBaseUrl = proxyServerBaseUrl;
    }

    public void setProxyServerBaseUrlHttps(String proxyServerBaseUrlHttps) {
        this.proxyServerBaseUrlHttps = proxyServerBaseUrlHttps;
    }

    public void setLicenseManager(GWLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public GWListingResource getListingByItemId(String itemId) {
        // Returns null when the store has no document for the item.
        JSONObject doc = store().getDocument(LISTINGS + itemId);
        return doc == null ? null : GWListingResource.fromJSON(doc);
    }

    public GWRegisteredApp getRegisteredApp(String itemId) {
        JSONObject doc = store().getDocument(APPS + itemId);
        return doc == null ? null : GWRegisteredApp.fromJSON(doc);
    }

    public GWItemProvision getItemProvision(String itemId, String purchaserAccountId) {
        JSONObject all = store().getDocument(GWDatabase.PROVISIONS + itemId);
        // A missing item document or a missing account key both give null.
        JSONObject p = all == null ? null : all.optJSONObject(purchaserAccountId);
        return p == null ? null : GWItemProvision.fromJSON(p);
    }

    /** Provisions the listing's item to the purchaser's account and registers its app; refuses a second time. */
    public void provisionPurchase(GWListingResource listing, GWUser purchaser, GWItemProvision provision) {
        String itemId = listing.getItem().getId();
        // Refusal is per purchaser account, so the same item can still be provisioned to a
        // different account.
        if (getItemProvision(itemId, provision.getPurchaserAccountId()) != null) {
            throw new IllegalStateException("The item " + itemId + " is already provisioned to the account");
        }
        save(itemId, provision);
        // The app is registered only on the item's first provision; later provisions leave the
        // existing registration as it is.
        if (getRegisteredApp(itemId) == null) {
            store().putDocument(APPS + itemId, new GWRegisteredApp(itemId).toJSON());
        }
    }

    /** Verifies the entitlements' signature with the licence manager's key and keeps them; throws on a mismatch. */
    public void provisionOrgEntitlementsVerifySignature(GWRegisteredApp app, String signature, String entitlements)
            throws Exception {
        // A fresh initializer is wired to the current licence manager, and the verifier is looked
        // up with the app's item id as the provider name.
        GWProConfigPortalInitializer pro = new GWProConfigPortalInitializer();
        pro.setLicenseManager(licenseManager);
        GWSignatureVerifier verifier = pro.getCustomerServiceSignatureVerifier(app.getItemId());
        // On a failed verification nothing is stored and SecurityException is thrown.
        if (!verifier.verify(entitlements, signature)) {
            throw new SecurityException("The org entitlements of item " + app.getItemId() + " are not validly signed");
        }
        // Replaces any verified record stored earlier for the same item.
        store().putDocument(VERIFIED + app.getItemId(),
                new GWItemOrgEntitlementSignature(entitlements, signature).toJSON());
    }

    /** Applies the (verified) org entitlements to the provision; null when there is no provision. */
    public GWItemProvision provisionOrgEntitlements(GWListingResource listing, GWItemOrgEntitlements entitlements,
            GWItemProvision provision) {
        if (provision == null) {
            return null;
        }
        String itemId = listing.getItem().getId();
        // A verified record for the item must exist; its stored text and signature are attached to
        // the provision alongside the entitlements object passed in.
        JSONObject verified = store().getDocument(VERIFIED + itemId);
        if (verified == null) {
            throw new SecurityException("The org entitlements of item " + itemId + " were not verified");
        }
        provision.setOrgEntitlements(entitlements, GWItemOrgEntitlementSignature.fromJSON(verified));
        // Replaces this account's entry in the item's provisions document.
        save(itemId, provision);
        return provision;
    }

    /** True when the item is provisioned to the account and no entitlement count ("num") is negative. */
    public boolean validateOrgEntitlementCounts(String itemId, String purchaserAccountId, String entitlements) {
        // An unprovisioned account gives false before the entitlements text is parsed.
        if (getItemProvision(itemId, purchaserAccountId) == null) {
            return false;
        }
        // Malformed text makes the JSONObject constructor throw JSONException; with no
        // "entitlements" array the loop does not run and the result is true.
        JSONArray list = new JSONObject(entitlements).optJSONArray("entitlements");
        for (int i = 0; list != null && i < list.length(); i++) {
            // A missing num defaults to -1 and so fails: [{"num":3},{}] gives false, while
            // [{"num":0}] gives true.
            if (list.getJSONObject(i).optInt("num", -1) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adding an account id that already exists replaces its entry; other accounts' entries are
     * kept.
     */
    private void save(String itemId, GWItemProvision provision) {
        JSONObject all = store().getDocument(GWDatabase.PROVISIONS + itemId);
        all = all == null ? new JSONObject() : all;
        all.put(provision.getPurchaserAccountId(), provision.toJSON());
        store().putDocument(GWDatabase.PROVISIONS + itemId, all);
    }

    private static ConfigStore store() {
        return ConfigStoreFactory.getConfigStore();
    }
}
