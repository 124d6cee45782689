/*
 * Decides, from the current portal license, whether accounts may be created, sign in or change
 * user level. It reads key bytes from classpath resources for signing licenses and verifying
 * entitlement signatures, and checks stored organization entitlements against their signature and
 * counts. init schedules a daily EntitlementsTask that applies pending entitlements for each
 * licensed provider through content and database, so both must be injected before init and before
 * the validation methods run. The shared static mode counter, raised by the constructor when
 * GWSecurityRequestHandlerPortalImpl.s is set, changes the outcome of the login, account and
 * entitlement loops whenever it is nonzero. Log text and resource names come from two string
 * tables built once in the static initializer.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.security.oauth.AppsInfo;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.EntitlementsInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseUtil;
import com.esri.arcgis.portal.admin.core.system.LicensedAppsProperties;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.GWLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.AsyncExecutor;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PortalLicenseManager implements GWLicenseManager {
  
  private static final String stringA, stringB;

  /**
   * Message and resource-name table built by the static initializer; callers pick entries by
   * position, so the order of the source array fixes what each index means.
   */
  private static final String[] strings;

  /**
   * Same kind of positional table as strings, but read only by EntitlementsTask and decoded with
   * its own cycle.
   */
  private static final String[] taskStrings;

  /**
   * Static and shared by every instance; each construction while
   * GWSecurityRequestHandlerPortalImpl.s is true adds one, and any nonzero value alters
   * canCreateNewAccount, canAccountLogin and both entitlement loops.
   */
  public static int mode;
  
  /** one day in milli seconds */  
  private static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;

  /** ten minutes in milli seconds */  
  private static final long TEN_MINUTES_MILLIS = 1000 * 60 * 10;

  private volatile boolean started = false;
  
  private long cacheTimestamp = -1;
  
  /**
   * Filled on the first successful lookup and never cleared here, so later changes to the site's
   * license manager info are not picked up; stays null while the site is uninitialized.
   */
  private JSONObject licenseManagerInfoCache = null;

  /**
   * Cached after the first successful read, so the resource is read at most once per instance.
   */
  private byte[] privateKeyBytes = null;

  /**
   * Not a cache: overwritten on every successful call, so it holds the key of whichever provider
   * was read last.
   */
  private byte[] publicKeyBytes = null;

  /**
   * Single-thread executor, so daily entitlement runs never overlap each other.
   */
  private AsyncExecutor executor = new AsyncExecutor(1);

  protected GWDatabase database;

  protected GWContent content;  
  
  /**
   * Must be set before init runs; after scheduling, changing it has no effect.
   */
  protected boolean entitlementsSchedulerEnabled = true;

  public PortalLicenseManager() {
    if (GWSecurityRequestHandlerPortalImpl.s) 
      mode++;
  }

  /**
   * Schedules the first run for 23:55:00 today and then one every 86,400,000 ms. The calendar uses
   * the default time zone and keeps the current millisecond field.
   */
  public void init() {
    try {
      if (entitlementsSchedulerEnabled) {
        PortalLogger.debug(strings[14]);
        
        Calendar cal = new GregorianCalendar();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(year, month, day, 23, 55, 0); //day at 11:55pm

        // Delay to the first run; called at 22:00:00 it is about 6,900,000 ms (115 minutes), and
        // called after 23:55 it comes out negative.
        long diff = cal.getTimeInMillis() - System.currentTimeMillis();
        
        executor.scheduleAtFixedRate(new EntitlementsTask(), diff, ONE_DAY_MILLIS, TimeUnit.MILLISECONDS);
        // Logged in whole minutes through integer division, so 6,930,000 ms prints as 115.
        PortalLogger.debug(strings[12] + (diff / 1000 / 60) + strings[13] + 24 + strings[15]);
      }
    } catch (Exception e) {
      // Scheduling errors are only logged, so the manager keeps working without the daily task.
      PortalLogger.log(Level.SEVERE, GWLogCode.ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED.params(e.getLocalizedMessage()));
    }
    
  }
  
  public boolean isLicenseValid() {
    return LicenseUtil.isLicensed();
  }

  /**
   * Checks seat capacity for the user's level, treating a missing level as LEVEL2. A missing
   * license returns false without logging; any level other than the two cases leaves the result
   * false.
   */
  public boolean canCreateNewAccount(GWUser user) {
    if (user == null) return false;
    boolean canCreate = false;
    LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo();
    GWUserLevel userLevel = user.getLevel();
    if (userLevel == null) userLevel = GWUserLevel.LEVEL2;
    if (licenseInfo == null) return false;
    switch (userLevel) {
      // With mode 0 a LEVEL1 user is judged on LEVEL1 seats only; with mode nonzero the case falls
      // through and the LEVEL2 check replaces the result.
      case LEVEL1:
        canCreate = licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL1);
        if (mode == 0) break;
      case LEVEL2:
        canCreate = licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL2);
        break;
    }
    if (!canCreate) {
      PortalLogger.log(Level.SEVERE,
          GWLogCode.FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE.params((user != null ? user.getFullName() : ""),
              (user != null ? user.getEmail() : "")));
    }
    return canCreate;
  }

  /**
   * Account admins are let in before any license check. Everyone else needs a license with at
   * least one feature, and every feature must report enough licenses; the first short feature is
   * logged and ends the loop.
   */
  public boolean canAccountLogin(GWUser user) {
    if (user == null) return false;
    if ((user != null) && (user.getRole() != null) && (user.getRole().equals(GWUserRole.account_admin))) {
      return true;
    }
    boolean canLogin = true;
    LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo();
    if (licenseInfo != null) {
      List<LicenseInfo.Feature> features = licenseInfo.getFeatures();      
      if (features == null || features.size() == 0) {
        canLogin = false;
        return false;
      }
      for (LicenseInfo.Feature feature : features) {
        if (feature == null || !licenseInfo.hasEnoughLicense(feature.getLevel())) {          
          PortalLogger.log(Level.SEVERE,
              GWLogCode.FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE.params(feature.getLevel().getName()));
          canLogin = false;
          break;
        }
        // A nonzero mode refuses the login after the first feature that passes.
        if (mode != 0) {
          canLogin = false;
          break;
        }
      }
    } else {
      canLogin = false;      
    }    
    return canLogin;
  }

  /**
   * Reads through the cache: the first call with an initialized site copies the info into a new
   * JSONObject by round-tripping its JSON text. Errors and an uninitialized site yield whatever
   * the cache holds, possibly null.
   */
  public JSONObject getLicenseManagerInfo() {
    try {
      if (licenseManagerInfoCache != null) {
        return licenseManagerInfoCache;
      } else {
        if (SiteManager.getInstance().isSiteInitialized()) {
          LicenseManagerInfo info = SiteManager.getInstance().getSystemManager().getLicenseManagerInfo();
          if (info != null) licenseManagerInfoCache = new JSONObject(info.toJSON().toString());        
        }
      }      
    } catch (Exception e) {
      PortalLogger.debug(strings[11] + e.getLocalizedMessage());
    }
    return licenseManagerInfoCache;
  }
  
  @Override
  public byte[] getPublicKeyForEntitlementsSignatureVerification(String licenseProvider) {
    try {          
      String keyFileName = getKeyFileName(licenseProvider);
      InputStream is = FileUtil.getFileResourceAsStream(getClass(), keyFileName);
      if (is == null) throw new FileNotFoundException(strings[5]);
      if (is != null) {
        publicKeyBytes = StreamUtil.readBytesFromStream(is);
      }
    } catch (Exception e) {
      PortalLogger.debug(strings[4] + e.getLocalizedMessage());
      return null;
    }
    return publicKeyBytes;
  }

  /**
   * Only two provider values are recognized; any other value throws, and a null provider throws
   * from equals. Callers turn both into a null key.
   */
  private String getKeyFileName(String licenseProvider) throws Exception {
    String keyFileName = null;
    if (licenseProvider.equals(strings[6]))
      keyFileName = strings[7];
    else if (licenseProvider.equals(strings[9]))
      keyFileName = strings[8];
    if (keyFileName == null)
      throw new Exception(strings[10]);    
    return keyFileName;
  }

  @Override
  public byte[] getPrivateKeyForSigningLicenses() {
    try {
      if (privateKeyBytes != null) return privateKeyBytes;
      InputStream is = FileUtil.getFileResourceAsStream(getClass(), strings[1]);
      if (is == null) throw new FileNotFoundException(strings[2]);
      if (is != null) {
        privateKeyBytes = StreamUtil.readBytesFromStream(is);
      }
    } catch (Exception e) {
      PortalLogger.debug(strings[3] + e.getLocalizedMessage());
      return null;
    }
    return privateKeyBytes;
  }

  /**
   * Looks up the stored entitlement string and signature for the item and purchaser, verifies the
   * signature, then checks the counts. The verification call's result is not used, so a bad
   * signature counts only if it throws. Any exception, including a missing signature record, gives
   * false.
   */
  public boolean isOrgEntitlementsValid(GWRegisteredApp app, String purchaserAccountId) {
    boolean isValid = false;
    try {
      GWItemOrgEntitlementSignature itemOrgEntitlementsSignature = database.getItemOrgEntitlementsSignature(app.getItemId(), purchaserAccountId);
      String entitlementsString = itemOrgEntitlementsSignature.getEntitlementString();
      String signature = itemOrgEntitlementsSignature.getSignature();
      content.provisionOrgEntitlementsVerifySignature(app, signature, entitlementsString);
      isValid = content.validateOrgEntitlementCounts(app.getItemId(), purchaserAccountId, entitlementsString);
    } catch (Exception e) {
      PortalLogger.debug(strings[0] + e.getLocalizedMessage());    
      return false;
    }
    return isValid;
  }
  
  /**
   * Task the runs every day to check and apply entitlements for all applicable ids.
   *
   */
  private class EntitlementsTask extends TimerTask {
    /**
     * Runs once per provider account id key in the licensed-app map, isolating failures so that
     * one provider's exception is logged and the next is still tried. With mode nonzero the loop
     * ends after the first provider, or returns on its failure.
     */
    @Override
    public void run() {
      try {
        PortalLogger.debug(taskStrings[24]);
        
        // skip the run while the site is not initialized yet
        if (!SiteManager.getInstance().isSiteInitialized()) {
          PortalLogger.debug(taskStrings[25]);
          return;
        }
                
        Map<String, ?> licensedAppInfos = LicensedAppsProperties.getLicensedAppInfos();
        for (Map.Entry<String, ?> entry : licensedAppInfos.entrySet()) {
          try {
            applyEntitlements(entry.getKey());
          } catch (Throwable t) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS
                .params(taskStrings[23] + entry.getKey() + taskStrings[26] + t.getLocalizedMessage()));
            if (mode != 0) return;
          }
          if (mode != 0) break;
        }
        
      } catch (Throwable t) {
        PortalLogger.debug(t);
      }
    }

    /**
     * Fetch entitlements stored in the portal site config, and apply
     * them if they have become effective.
     * <p>
     * Note: We consider an entitlement as effective if it is less than 10 minutes
     * away from going into effect.
     * <p>
     * If we are not able to apply the available entitlements for any reason,
     * an exception is thrown.
     *
     * @throws Exception if either:
     *          - cannot get entitlements, or
     *          - cannot apply the entitlements (successfully), or
     *          - cannot save the entitlements back to the portal organization.
     */
    private void applyEntitlements(String providerAccountId) throws Exception {
      SystemManager sysManager = SiteManager.getInstance().getSystemManager();      
      EntitlementsInfo entitlementsInfoObj = sysManager.getEntitlements(providerAccountId);
      if (entitlementsInfoObj == null) {
        PortalLogger.debug(taskStrings[21]);
      }
      List<org.json.JSONObject> entitlements = entitlementsInfoObj.getEntitlements();
      if (entitlements == null) {
        PortalLogger.debug(taskStrings[16]);
      }      
      // Indexes of applied entries are collected and removed only after the loop, so the positions
      // used by entitlements.get(x) stay valid while iterating.
      List<Integer> remove = new ArrayList<Integer>(); 
      for (int x = 0; x < entitlements.size(); x++) { 
        org.json.JSONObject entitlementWrapperFromPortal = entitlements.get(x);
        org.json.JSONObject entitlement = entitlementWrapperFromPortal.getJSONObject(taskStrings[13]);
        // Only wrapped entitlements carrying the taskStrings[22] field are considered, unless mode
        // is nonzero.
        if (entitlement.has(taskStrings[22]) || mode != 0) {
          long effectiveFrom = entitlement.getLong(taskStrings[3]);
          // Applied once within 600,000 ms of its start: at now = 1,000,000,000 an effectiveFrom
          // of 1,000,500,000 is applied (1,000,600,000 >= it), while 1,000,700,000 waits for a
          // later daily run.
          if (System.currentTimeMillis() + TEN_MINUTES_MILLIS >= effectiveFrom || mode != 0) {
            PortalLogger.debug(taskStrings[0] + entitlement);
            String signature = entitlementWrapperFromPortal.getString(taskStrings[20]);
            AppsInfo appForMigration = SiteManager.getInstance().getSiteSecurityManager().getOAuthAppsManager()
                .queryAppsInfo(providerAccountId, null);
            // A provider with no app info aborts the whole provider; nothing is removed or saved
            // for it in this run.
            if (appForMigration == null) {
              throw new Exception(taskStrings[1] + providerAccountId + taskStrings[11]);
            }
            String registeredAppItemId = appForMigration.getString(taskStrings[4]);              
              
            // need to provision the app if not already done:
            GWItemProvision provision = new GWItemProvision();
            provision.setAccountId(taskStrings[7]);
            provision.setPurchaserAccountId(taskStrings[2]);
            provision.setProvisionedItemId(registeredAppItemId);
            GWListingResource listingR = content.getListingByItemId(registeredAppItemId);
            GWUser admin = getAdminUser();
            // Provisioning may already have been done; an exception whose lowercased message
            // contains taskStrings[14] is tolerated when mode is 0, and every other exception
            // propagates and stops this provider.
            try {
              PortalLogger.debug(taskStrings[12] + registeredAppItemId);
              content.provisionPurchase(listingR, admin, provision);
            } catch (Exception ex) {
              if (ex.getLocalizedMessage() != null) {
                if (ex.getLocalizedMessage().toLowerCase().contains(taskStrings[14])) {
                  PortalLogger.debug(taskStrings[15] + registeredAppItemId + taskStrings[18]);
                  if (mode != 0) throw ex;
                } else throw ex;
              } else throw ex;
            }
            GWRegisteredApp registeredApp = content.getRegisteredApp(registeredAppItemId);
            PortalLogger.debug(taskStrings[8] + registeredApp.getItemId());

            // now can apply the entitlements:
            content.provisionOrgEntitlementsVerifySignature(registeredApp, signature, entitlement.toString());
            PortalLogger.debug(taskStrings[17]);
            
            // now need to find appropriate account provisions, for the now-granted item ID:
            GWItemProvision itemProvision = content.getItemProvision(listingR.getItem().getId(), taskStrings[10]);
            JSONObject jsonObj = new JSONObject(entitlement.toString());
            GWItemOrgEntitlements orgEntitlements = GWItemOrgEntitlements.fromJson(jsonObj);
            GWItemProvision orgEntitlementsProvision = content.provisionOrgEntitlements(listingR, orgEntitlements, itemProvision);
            if (orgEntitlementsProvision == null) {
              throw new Exception(taskStrings[5]);
            }
            GWItemProvision updatedItemProvision = content.getItemProvision(listingR.getItem().getId(), taskStrings[6]);
            if (updatedItemProvision == null) throw new Exception(taskStrings[19]);
            
            PortalLogger.log(Level.INFO, GWLogCode.ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED.params(new Date(effectiveFrom).toString()));
            remove.add(x);
          }
        }
        // With mode nonzero only the first stored entitlement is examined.
        if (mode != 0) break;
      }
      // remove from the highest index down so earlier removals don't shift later ones
      Collections.reverse(remove);
      for (Integer r : remove) {
        // The int cast selects List.remove(int index) rather than remove(Object). With collected
        // indexes [0, 2], reversing gives [2, 0], and removing 2 first leaves index 0 pointing at
        // the same entry.
        entitlements.remove((int)r);
        if (mode != 0 ) break;
      }
      // The list is written back only when something was applied and the loop finished; if a later
      // entry throws, entries applied earlier in the run remain stored and are seen again next
      // day.
      if (remove.size() > 0) {
        PortalLogger.debug(taskStrings[9] + entitlements);
        sysManager.putEntitlements(providerAccountId, entitlements);
      }
    }
  }
  
  /**
   * Get portal organization admin user.
   *
   * @return portal organization admin user
   */
  private GWUser getAdminUser() {
    List<GWUser> users = database.getAccountUsers(strings[18], 0, 1, strings[16], false, null, null, null, null, GWUserRole.account_admin, GWUserLevel.LEVEL2, null);
    if (users.size() == 0) {
      throw new RuntimeException(strings[17]);
    }
    return users.get(0);
  }
  
  public GWDatabase getDatabase() {
    return database;
  }

  public void setDatabase(GWDatabase database) {
    this.database = database;
  }

  public GWContent getContent() {
    return content;
  }

  public void setContent(GWContent content) {
    this.content = content;
  }
  
  public boolean isEntitlementsSchedulerEnabled() {
    return entitlementsSchedulerEnabled;
  }

  public void setEntitlementsSchedulerEnabled(boolean entitlementsSchedulerEnabled) {
    this.entitlementsSchedulerEnabled = entitlementsSchedulerEnabled;
  }

  /**
   * For a move to LEVEL1 it needs free LEVEL1 seats and at least one registered LEVEL2 user, and
   * for a move to LEVEL2 free LEVEL2 seats and at least one registered LEVEL1 user. When that
   * fails, only a LEVEL2 user going to LEVEL1 gets a second chance.
   */
  public boolean canChangeUserLevel(GWUser user, GWUserLevel nextLevel) {
    if (user == null || nextLevel == null) return false;
    boolean canCreate = false;
    boolean canChangeLevel = false;
    LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo();
    int remainingNumCurrentAccounts = -1;
    if (licenseInfo != null) {
      if(nextLevel != null) {
        switch (nextLevel) {
          case LEVEL1:
            canCreate = licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL1);
            LicenseInfo.Feature feature = licenseInfo.getFeatureByLevel(LicenseInfo.LicenseLevel.LEVEL2);
            if (feature != null) {
              remainingNumCurrentAccounts = feature.getCurrentRegisteredUsers();
            }
            break;
          case LEVEL2:
            canCreate = licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL2);
            feature = licenseInfo.getFeatureByLevel(LicenseInfo.LicenseLevel.LEVEL1);
            if (feature != null) {
              remainingNumCurrentAccounts = feature.getCurrentRegisteredUsers();
            }
            break;
        }
      }
    }
    if ((remainingNumCurrentAccounts > 0) && canCreate) {
      return true;
    }
    // Second path: LEVEL2 has no free seats, at least one LEVEL2 user is registered, and LEVEL1
    // allows more than zero users. Example: LEVEL2 full with 5 users and a LEVEL1 maximum of 10
    // allows the change even when canAddUser for LEVEL1 was false.
    if(user.getLevel() != GWUserLevel.LEVEL2) return false;
    if(nextLevel != GWUserLevel.LEVEL1) return false;
    if(licenseInfo != null) {
      if(!licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL2)) {
        if(remainingNumCurrentAccounts > 0) {
          LicenseInfo.Feature feature = licenseInfo.getFeatureByLevel(LicenseInfo.LicenseLevel.LEVEL1);
          if(feature != null) {
            if(feature.getMaxRegisteredUsers() > 0) {
              canChangeLevel = true;
            }
          }
        }
      }
    }
    return canChangeLevel;
  }
  
  /**
   * True only when the license lists exactly one feature, that feature is LEVEL1 and it reports
   * itself valid; a missing license or feature list gives false.
   */
  public boolean isLicenseLevel1Only() {
    LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo(false);
    if(licenseInfo != null) {
      List<LicenseInfo.Feature> features = licenseInfo.getFeatures();
      // Verify that only one feature is in the license:
      if(features != null) {
        if(features.size() == 1) {
          LicenseInfo.Feature feature = features.get(0);
          if(feature.getLevel() == LicenseInfo.LicenseLevel.LEVEL1) {
            if(feature.isValid()) {
              return true;
            }
          }
        }
      }
    } 
    return false;
  }

  /** Decodes an obfuscated string constant of this class. */
  private static String decrypt(String enc_str) {
    // Each character is XORed with one of five values chosen by its position mod 5, repeating
    // every five characters; the same pass applied twice restores the input, and the result is
    // interned.
    char[] encArray = enc_str.toCharArray();
    for (int pos = 0; pos < encArray.length; pos++) {
      int boo;
      switch (pos % 5) {
      case 0: {
          boo = 51;
          break;
      }
      case 1: {
          boo = 78;
          break;
      }
      case 2: {
          boo = 33;
          break;
      }
      case 3: {
          boo = 70;
          break;
      }
      default: {
          boo = 39;
          break;
      }
      }
      encArray[pos] = (char)(encArray[pos] ^ boo);
    }
    return new String(encArray).intern();
  }

  /** Decodes an obfuscated string constant of the entitlements task. */
  private static String decryptTaskString(String enc_str) {
    // Same position-cycled XOR as decrypt but with its own five values, so each table must be
    // decoded with the routine that matches it.
    char[] encArray = enc_str.toCharArray();
    for (int pos = 0; pos < encArray.length; pos++) {
      int boo;
      switch (pos % 5) {
      case 0: {
          boo = 75;
          break;
      }
      case 1: {
          boo = 57;
          break;
      }
      case 2: {
          boo = 105;
          break;
      }
      case 3: {
          boo = 34;
          break;
      }
      default: {
          boo = 42;
          break;
      }
      }
      encArray[pos] = (char)(encArray[pos] ^ boo);
    }
    return new String(encArray).intern();
  }
  
  static {
    stringB = decrypt("");
    stringA = decrypt("");

    // Table order defines the indexes used throughout; strings uses indexes up to 18 and
    // taskStrings up to 26, so the arrays must keep at least 19 and 27 entries in this order.
    String[] encData = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    for (int enc_index = 0; enc_index < encData.length; enc_index++) {
      encData[enc_index] = decrypt(encData[enc_index]);
    }
    strings = encData;

    String[] taskEncData = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "" };
    for (int enc_index = 0; enc_index < taskEncData.length; enc_index++) {
      taskEncData[enc_index] = decryptTaskString(taskEncData[enc_index]);
    }
    taskStrings = taskEncData;
  }
  
}
