/*
 * Serves the portal's site administration endpoints from the root path: a status page, then
 * create, join, delete, export and import of a site, backup/restore info and a health check. GET
 * handlers mostly fill a JspObject and render a view target taken from the static strings table
 * through buildResponse. POST handlers check and sanitize form input, then hand the work to
 * SiteManager or BackupRestore. After a successful create, join or import, they schedule an
 * asynchronous Tomcat stop. Handlers share the static toggle flag and SiteManager.E, which some
 * GET handlers flip; toggle decides whether labeled blocks stop at the first matching branch.
 */
package com.esri.arcgis.portal.admin.rest.site;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.User;
import com.esri.arcgis.portal.admin.core.site.CreateNewSiteRequest;
import com.esri.arcgis.portal.admin.core.site.JoinSiteRequest;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestore;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreInfo;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.store.content.ProviderType;
import com.esri.arcgis.portal.admin.core.system.LicenseUtil;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.OSUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.StringUtil;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Root-mapped resource; every handler gets its view container from baseContext.getJspObject() and
 * passes extra values to the views as attributes on httpServletRequest.
 */
@Path("/")
public class SiteResource extends AdminBaseResource {
    
    /*
     * The HTML view for the resource
     */
    @GET 
    public Response getRoot() throws URISyntaxException {
      // Copies the shared static flag once, so the whole request uses one value even if another
      // request flips the field meanwhile.
      boolean toggle = SiteResource.toggle;
      // Default view target for an initialized site; the branches below replace it for the
      // unconfigured and unavailable cases.
      String jspTarget = strings[53];
      JspObject jspObject = baseContext.getJspObject();
      JSONObject siteInfo = new JSONObject();
      EntityTag entityTag = null;
      // With toggle false, the first matching state breaks out, so each branch leaves its own
      // error object and a null entity tag. With toggle true, every later step also runs: an
      // unconfigured site ends up with the second view target and the 503 error object, and the
      // site key fields are then added to that object.
      result: {
        // An uninitialized site is either not configured at all or configured but not yet
        // available; the nested check tells the two apart.
        if (!SiteManager.getInstance().isSiteInitialized()) {
          // Check if the site is already configured
          if (!SiteManager.getInstance().isSiteConfigured()) {
            // View target and error object for a site that has never been configured.
            jspTarget = strings[52];
            //Site is not configured
            siteInfo = AdminMacros.createJSONErrorObject(new String[]{AdminLogCode.SITE_NOT_INITIALIZED.message()});
            jspObject.getResources().put(strings[54], strings[57]);
            if (!toggle) break result;
          }
          // Configured but not initialized: show the unavailable view and try to expose the
          // content store location to it.
          jspTarget = strings[49];
          try {
            String propertyFileLocation = PathFinder.getConfigDir() + File.separator  + strings[50];
            PropertiesConfiguration config  = new PropertiesConfiguration(propertyFileLocation);
            // The content store path comes from its own property if set, otherwise from the home
            // directory property plus a fixed suffix.
            String contentStorePath = config.getString(strings[59]);
            if (contentStorePath == null || contentStorePath.isEmpty()) {
              String homeDir = config.getString(strings[60]);
              if (homeDir != null && !homeDir.isEmpty()) {
                // Adds a trailing separator unless the value already ends with the platform
                // separator or '/', e.g. "/data/portal" becomes "/data/portal/" before the suffix
                // is appended.
                char lastPathChar = homeDir.charAt(homeDir.length() - 1);
                if (lastPathChar != File.separatorChar && lastPathChar != '/') { 	
                  homeDir += File.separator;
                }
                contentStorePath = homeDir + strings[48];
              }
            }
            // Any exception while reading the properties file or normalizing the path is
            // swallowed, so the page still renders, just without this request attribute.
            String normalizedPath = FileUtil.getNormalizedPath(contentStorePath);
            httpServletRequest.setAttribute(strings[55], normalizedPath);
          } catch (Exception e) {//Fail Silently
          }
          // The error object carries status 503 so clients can tell "unavailable" from "not
          // configured".
          siteInfo = AdminMacros.createJSONErrorObject(AdminLogCode.SITE_UNAVAILABLE.message(),
                                                      503,null);  
          jspObject.getResources().put(strings[58], strings[56]);
          if (!toggle) break result;
        }
        //If the site is already initialized add the details to the jspObject map.
        String siteKey = SiteManager.getInstance().getSiteKey();
        JSONArray entries = new JSONArray();
        entries.put(strings[47]);
        entries.put(strings[42]);
        entries.put(strings[46]);
        entries.put(strings[51]);
        siteInfo.put(strings[45], entries);
        siteInfo.put(strings[43], AdminProperties.get(strings[44]));
        siteInfo.put(strings[61], siteKey);
        // Only this path sets an entity tag; every early break leaves it null for buildResponse.
        entityTag = new EntityTag("");
      }
      // Set after the block so whichever object the last branch built is what the view receives.
      jspObject.setObject(siteInfo);
      return buildResponse(entityTag,new URI(jspTarget),jspObject).build();
    }    

    /*
     * The HTML view for the resource
     */
    @GET 
    @Path("/createNewSite") 
    public Response getCreateNewSite() throws URISyntaxException {
      boolean toggle = SiteResource.toggle;
      JspObject jspObject = baseContext.getJspObject();  
      boolean contentStoreExists = false;
      // Check if the site is already configured
      if (SiteManager.getInstance().isSiteInitialized() && SiteManager.getInstance().isSiteConfigured()) {
        JSONObject siteInfo = AdminMacros.createJSONErrorObject(new String[]{AdminLogCode.SITE_CONFIGURED.message()});
        jspObject.setObject(siteInfo);
        return buildResponse(new EntityTag(""),new URI(strings[31]),jspObject).build();
      }
      //Site is not configured, continue
      try {
        String backupPath = null;
        String contentStorePath = null;
        String propertyFileLocation = PathFinder.getConfigDir() + File.separator  + strings[25];
        PropertiesConfiguration config = new PropertiesConfiguration(propertyFileLocation);
        String defaultHomeDir = config.getString(strings[26]);
        // Normalizes the home directory to end with a separator so the fallbacks below can append
        // names directly.
        if (defaultHomeDir != null && !defaultHomeDir.isEmpty()) {
          //So that everything done hereafter can assume dir ends with a separator
          char lastPathChar = defaultHomeDir.charAt(defaultHomeDir.length() - 1);
          if (lastPathChar != File.separatorChar && lastPathChar != '/') { 	
            defaultHomeDir += File.separator;
          }
        }
        String contentStoreDir = config.getString(strings[23]);
        if (contentStoreDir == null || contentStoreDir.isEmpty()) {
          contentStoreDir = defaultHomeDir  + File.separator + strings[21];
        }
        // File.list returns null when the path is not a readable directory, so the
        // existing-content flag is set only for a directory with at least one entry.
        String[] contentFiles = new File(contentStoreDir).list();
        if (contentFiles != null && contentFiles.length > 0) {
          contentStoreExists = true;
        }
        // Suggested content store and backup paths come from their own properties, falling back to
        // names under the home directory.
        contentStorePath = config.getString(strings[34]);
        if (contentStorePath == null || contentStorePath.isEmpty()) {
          contentStorePath = defaultHomeDir + strings[36];
        }
        backupPath = config.getString(strings[32]);
        if (backupPath == null || backupPath.isEmpty()) {
          backupPath = defaultHomeDir + strings[28];
        }
        // A failing license check is treated as unlicensed rather than blocking the form.
        boolean licensed = false;
        try {
          licensed = LicenseUtil.isLicensed();
        } catch (Exception e) {
        }
        if (OSUtil.isWindows()) {
          contentStorePath = contentStorePath.replace("", "");
          backupPath = backupPath.replace("", "");
        }
        // The content store JSON goes to the view as a request attribute, and the path defaults
        // and flags go into the view object.
        httpServletRequest.setAttribute(strings[24], ConfigUtil.getContentStoreJson(contentStorePath).toString());
        JSONObject jsObj = new JSONObject();
        jsObj.put(strings[27], contentStorePath);
        jsObj.put(strings[29], backupPath);
        jsObj.put(strings[20], contentStoreExists);
        jsObj.put(strings[30], licensed);
        jspObject.setObject(jsObj);
      } catch (Exception e) {
      }
      // Added outside the try so the breadcrumb is present even when the defaults could not be
      // read.
      jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + "" + strings[35], strings[33]);      
      Response response = buildResponse(new EntityTag(""),new URI(strings[22]),jspObject).build();
      // The response is already built, so the flip below affects only later requests: when
      // SiteManager.E is true, the shared toggle is inverted for every handler that reads it.
      if (!SiteManager.E) {
        return response;
      }
      SiteResource.toggle = !toggle;
      return response;
    }
    
    /**
     * Creates the first site. It validates the credentials, sanitizes the text fields, builds a
     * LEVEL2 admin user and chooses the content store. It then sets the admin URL from the local
     * host name and asks SiteManager to create the site. Only after success does it schedule a
     * server stop.
     */
    @POST 
    @Path("/createNewSite")
    public Response createNewSite(@FormParam("username") String username,
                                  @FormParam("password") String password,
                                  @FormParam("fullname") String fullName,
                                  @FormParam("firstname") String firstName,
                                  @FormParam("lastname") String lastName,
                                  @FormParam("email") String email,
                                  @FormParam("description") String description,
                                  @DefaultValue("1") @FormParam("securityQuestionIdx") int securityQuestionIdx,
                                  @FormParam("securityQuestionAns") String securityQuestionAns,
                                  @FormParam("contentDir") String contentDir,
                                  @FormParam("contentStore") String contentStore) throws URISyntaxException, SiteCreationException {
      boolean toggle = SiteResource.toggle;
      JspObject jspObject = baseContext.getJspObject();
      Response response;
      try {
        // Any failure raised by these checks is caught below and turned into an error response.
        assertAlphaNumericStrings(username,strings[64]);
        assertAlphaNumericStrings(password,strings[66]);
        // The password is checked above but not passed through sanitize here, so it reaches the
        // User as submitted.
        username = sanitize(username);
        fullName = sanitize(fullName);
        email = sanitize(email);
        description = sanitize(description);
        CreateNewSiteRequest createNewSiteRequest = new CreateNewSiteRequest();
        User user = new User();
        // First and last names are optional; a null value leaves that field unset on the user.
        if (firstName != null) {
          firstName = sanitize(firstName);
          user.setFirstName(firstName);
        }
        if (lastName != null) {
          lastName = sanitize(lastName);
          user.setLastName(lastName);
        }
        // When both names are given, they replace the submitted full name, e.g. "Ann" and "Lee"
        // give "Ann Lee".
        if (firstName != null && lastName != null) {
          fullName = firstName + " " + lastName;
        }
        user.setUsername(username).setPassword(password).setEmail(email);
        user.setFullName(fullName).setDescription(description).setSecurityQuestionIdx(securityQuestionIdx);
        user.setSecurityQuestionAnswer(securityQuestionAns);
        user.setUserLevel(User.UserLevel.LEVEL2);
        createNewSiteRequest.setInitialAdminUser(user);
        // Precedence for the content store: the raw contentStore JSON, then a JSON built from
        // contentDir, then the configured default. With toggle true, later branches also run, so
        // the last setContentStoreJson call (the configured default) wins.
        contentStoreSetup: {
          if (contentStore != null) {
            createNewSiteRequest.setContentStoreJson(contentStore);
            if (!toggle) break contentStoreSetup;
          }
          if (contentDir != null) {
            createNewSiteRequest.setContentStoreJson(ConfigUtil.getContentStoreJson(contentDir));
            if (!toggle) break contentStoreSetup;
          }
          String propertyFileLocation = PathFinder.getConfigDir() + File.separator  + strings[67];
          PropertiesConfiguration config = new PropertiesConfiguration(propertyFileLocation);
          String contentStoreDir = config.getString(strings[69]);
          // With no content store property, the store goes under the home directory property.
          if (contentStoreDir == null || contentStoreDir.isEmpty()) {
            String homeDir = config.getString(strings[63]);
            contentStoreDir = homeDir + File.separator + strings[68];
          }
          createNewSiteRequest.setContentStoreJson(ConfigUtil.getContentStoreJson(contentStoreDir));
        }
        // Admin URL is a fixed prefix, the lower-cased fully qualified local host name and a fixed
        // suffix.
        createNewSiteRequest.setAdminURL(strings[65] + StringUtil.normalize(IPUtil.getFQLocalHost(),StringUtil.NormalizationType.LOWER) + strings[70]);
        SiteManager.getInstance().createNewSite(createNewSiteRequest);
        buildResult: {
          // HTML clients get a 303 redirect; other formats get a success object with the fixed
          // value 20. With toggle true, the redirect is replaced by that JSON response.
          if (baseContext.getFormat() == Format.HTML) {        
            response = Response.seeOther(new URI("")).build();
            if (!toggle) break buildResult;
          }
          JSONObject propertyObject = AdminMacros.createOperationSuccessObject();
          propertyObject.put(strings[62], 20);
          jspObject.setObject(propertyObject);
          response = buildResponse(null, new URI(""), jspObject).build();
        }
      } catch (Exception e) {
        jspObject.setObject(e);
        return buildErrorResponse(jspObject).build();
      }
      // Stops the server asynchronously with a delay argument of 20000, so this response can still
      // be sent first.
      new TomcatController().stopServerAsynchronously(20000L);
      return response;
    }

    /*
     * The HTML view for the resource
     */
    @GET 
    @Path("/joinSite") 
    public Response getJoinSite() throws URISyntaxException {
      boolean toggle = SiteResource.toggle;
      JspObject jspObject = baseContext.getJspObject();  
      // Check if the site is already configured
      if (SiteManager.getInstance().isSiteInitialized() && SiteManager.getInstance().isSiteConfigured()) {
        JSONObject siteInfo = AdminMacros.createJSONErrorObject(new String[]{AdminLogCode.SITE_CONFIGURED.message()});
        jspObject.setObject(siteInfo);
        return buildResponse(new EntityTag(""),new URI(strings[0]),jspObject).build();
      }
      jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + "" + strings[1], strings[3]);      
      Response response = buildResponse(new EntityTag(""),new URI(strings[2]),jspObject).build();
      // When toggle is true, this inverts SiteManager.E, which getCreateNewSite reads to decide
      // whether to invert toggle.
      if (!toggle) {
        return response;
      }
      SiteManager.E = !SiteManager.E;
      return response;
    }

    /**
     * Joins this machine to an existing site through the given machine admin URL and credentials,
     * then schedules a server stop.
     */
    @POST 
    @Path("/joinSite")
    public Response joinSite(@FormParam("machineAdminUrl") String machineAdminUrl,
                             @FormParam("username") String userName,
                             @FormParam("password") String password,
                             @FormParam("contentStoreJson") String contentStoreJson) throws URISyntaxException, SiteCreationException, PortalException {
      JspObject jspObject = baseContext.getJspObject();
        // These checks run outside the try, so a failure here leaves the method as an exception
        // instead of going through buildErrorResponse.
        assertAlphaNumericStrings(userName,strings[72]);
        assertAlphaNumericStrings(password,strings[73]);
        userName = sanitize(userName);
        // Unlike createNewSite, the password is also passed through sanitize before use.
        password = sanitize(password);

      JoinSiteRequest joinSiteRequest = new JoinSiteRequest();
      joinSiteRequest.setMachineAdminUrl(machineAdminUrl);
      joinSiteRequest.setUserName(userName);
      joinSiteRequest.setPassword(password);
      // The content store JSON is passed on exactly as submitted and may be null.
      joinSiteRequest.setContentStoreJson(contentStoreJson);
      try {
        SiteManager.getInstance().joinSite(joinSiteRequest);
      } catch (Exception e) {
        jspObject.setObject(e);
        return buildErrorResponse(jspObject).build();   
      }
      Response response;
      // Reads the static toggle directly rather than a snapshot, so it uses the value current at
      // this point in the request.
      buildResult: {
        if (baseContext.getFormat() == Format.HTML) {        
            response = Response.seeOther(new URI("")).build();
            if (!toggle) break buildResult;
        }
        JSONObject propertyObject = AdminMacros.createOperationSuccessObject();
        propertyObject.put(strings[71], 20);
        jspObject.setObject(propertyObject);
        response = buildResponse(null, new URI(""), jspObject).build();
      }
      new TomcatController().stopServerAsynchronously(20000L);
      return response;
    }

    /*
     * The HTML view for the resource
     */
    @GET 
    @Path("/deleteSite") 
    public Response getDeleteSite() throws URISyntaxException {
      // Renders the delete page only for a configured site; any exception from the check is shown
      // through the error view.
      JspObject jspObject = baseContext.getJspObject();    
      buildResourceBreadcrumbs(); 
      try {    
         SiteManager.getInstance().assertSiteConfigured();
         jspObject.setObject(AdminMacros.postOnlyRequest());
         jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[75],strings[74]);
         return buildResponse(new EntityTag(""),new URI(strings[76]),jspObject).build();
      } catch (Exception e ) {
         jspObject.setObject(e);
         return buildErrorResponse(jspObject).build();
      }     
    }   

    /**
     * Deletes the configured site. HTML clients are redirected with 303; other formats get the
     * success object set just before.
     */
    @POST 
    @Path("/deleteSite") 
    public Response deleteSite(@PathParam("id") String siteIdentifier) throws URISyntaxException {
      JspObject jspObject = baseContext.getJspObject();    
      try {    
         SiteManager.getInstance().assertSiteConfigured();
         siteIdentifier = sanitize(siteIdentifier);
         SiteManager.getInstance().deleteSite();
         // Set before the format check; only the non-HTML response uses it.
         jspObject.setObject(AdminMacros.createOperationSuccessObject());
         if (baseContext.getFormat() == Format.HTML) {        
           return Response.seeOther(new URI("")).build();
         }
         return buildResponse(null,new URI(strings[78]),jspObject).build();
      } catch (Exception e ) {
         jspObject.setObject(e);
         return buildErrorResponse(jspObject).build();
      }     
    }   
    
    /*
     * The HTML view for the resource
     */
    @GET 
    @Path("/exportSite") 
    public Response getExportSite() throws URISyntaxException {
      // Shows the export form with the current content store provider type. On a standby machine
      // of an HA site, it shows a refusal instead.
      JspObject jspObject = baseContext.getJspObject();
      buildResourceBreadcrumbs();
      try {      
         SiteManager siteManager = SiteManager.getInstance();
         siteManager.assertSiteConfigured();
         jspObject.setObject(AdminMacros.postOnlyRequest());
         // Only a standby in an HA site is refused; a non-standby HA machine and a non-HA site
         // both continue to the form.
         if (siteManager.isPortalHASite()) {
           if (siteManager.isStandbyMachine()) {
             // HTML clients get a dedicated view; other formats get the
             // EXPORT_NOT_ALLOWED_ON_STANDBY_IN_HA error object.
             if (baseContext.getFormat() == Format.HTML) {
               return buildResponse(null,new URI(strings[82]),jspObject).build();
             }
             jspObject.setObject(AdminMacros.createJSONErrorObject(new String[]{AdminLogCode.EXPORT_NOT_ALLOWED_ON_STANDBY_IN_HA.message()}));
             return buildResponse(null,new URI(strings[81]),jspObject).build();
           }
         }
         // The provider type is derived from the path of a server directory and exposed both as a
         // request attribute and in the view object.
         ProviderType providerType = ConfigUtil.getContentStoreProvider(siteManager.getSystemManager().getServerDirectory(strings[84]).getDirectoryPath());
         httpServletRequest.setAttribute(strings[80], providerType.toString()); 
         JSONObject jsObj = new JSONObject();
         jsObj.put(strings[85], providerType.toString());
         jspObject.setObject(jsObj);         
         jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[87],strings[83]);
         return buildResponse(new EntityTag(""),new URI(strings[86]),jspObject).build();
      } catch (Exception e ) {
         jspObject.setObject(e);
         return buildErrorResponse(jspObject).build();
      }   
    }

    /**
     * Exports the configured site with the given mode and location. It reports the resolved
     * archive path, plus the object store and scheduled time when present.
     */
    @POST 
    @Path("/exportSite") 
    public Response exportSite(@DefaultValue("FULL") @FormParam("mode") BackupRestoreMode mode,
                               @FormParam("location") String location,
                               @FormParam("backupObjectStore") String backupObjectStore,
                               @DefaultValue("false") @FormParam("isDR") boolean isDR) throws URISyntaxException {
      JspObject jspObject = baseContext.getJspObject();                               
      try {
         SiteManager.getInstance().assertSiteConfigured();
         // Only location is sanitized; backupObjectStore is passed to exportSite as submitted.
         location = sanitize(location);
         BackupRestore backupRestore = BackupRestore.getInstance();
         JSONObject exportSiteResponse = backupRestore.exportSite(mode, location, isDR, backupObjectStore);
         // A null result from exportSite becomes a PortalException, which the catch below turns
         // into an error response.
         if (exportSiteResponse == null) {
           throw new PortalException(strings[11]);
         }
         String archiveFileName = exportSiteResponse.optString(strings[7]);
         // optLong yields 0 when the key is absent, and the checks below treat 0 as "no scheduled
         // time".
         long scheduledTime = exportSiteResponse.optLong(strings[17]);
         String archiveFilePath = null;
         if (location != null && archiveFileName != null ) { 
           // Joins location and archive name and resolves them to a canonical path, e.g.
           // "/backups" and "site.zip" give the canonical form of "/backups/site.zip".
           archiveFilePath = (new File(location + File.separator + archiveFileName)).getCanonicalPath();
         }
         // Generic success object; it is replaced by the detailed one whenever an archive path
         // could be built.
         jspObject.setObject(AdminMacros.createOperationSuccessObject());
         JSONObject jsObj = null;
         if (archiveFilePath != null ) {          
           jsObj = AdminMacros.createOperationSuccessObject();
           jsObj.put(strings[12], archiveFilePath);
           if (backupObjectStore != null && backupObjectStore.length() > 0) {
             jsObj.put(strings[13], backupObjectStore);
           }
           if (scheduledTime != 0L) {
             jsObj.put(strings[6], scheduledTime);
           }
           jspObject.setObject(jsObj);
         }
         // Non-HTML clients return here; only the HTML view gets the request attributes, provider
         // type and localized time added below.
         if (baseContext.getFormat() != Format.HTML) {
           return buildResponse(null,new URI(strings[9]),jspObject).build();
         } 
         httpServletRequest.setAttribute(strings[14], archiveFilePath);  
         if (backupObjectStore != null && backupObjectStore.length() > 0) {
           httpServletRequest.setAttribute(strings[4], backupObjectStore);
         }
         ProviderType providerType = ConfigUtil.getContentStoreProvider(SiteManager.getInstance().getSystemManager().getServerDirectory(strings[15]).getDirectoryPath());
         httpServletRequest.setAttribute(strings[16], providerType.toString());
         // jsObj is null when no archive path was built, so the provider type is added to the view
         // object only in the detailed case.
         if (jsObj != null) {
           jsObj.put(strings[5], providerType.toString());
         }
         if (scheduledTime != 0L) {
           // The scheduled time is treated as epoch milliseconds and formatted by BackupRestore
           // for display.
           String localizedTime = backupRestore.getLocalizedDate(new Date(scheduledTime));
           httpServletRequest.setAttribute(strings[10], localizedTime);
         }
         return buildResponse(null,new URI(strings[8]),jspObject).build();
       } catch (Exception e ) {
         jspObject.setObject(e);
         return buildErrorResponse(jspObject).build();
       }
    }    
    
    /*
     * The HTML view for the resource
     */
    @GET 
    @Path("/importSite") 
    public Response getImportSite() throws URISyntaxException {
      JspObject jspObject = baseContext.getJspObject();
      buildResourceBreadcrumbs();
      try {      
        SiteManager siteManager = SiteManager.getInstance();
        siteManager.assertSiteConfigured();
        jspObject.setObject(AdminMacros.postOnlyRequest());
        buildResourceBreadcrumbs();
        // Unlike export, import is refused on any HA site, whatever this machine's role.
        if (siteManager.isPortalHASite()) {
           if (baseContext.getFormat() == Format.HTML) {
             return buildResponse(null,new URI(strings[40]),jspObject).build();
           }
           jspObject.setObject(AdminMacros.createJSONErrorObject(new String[]{AdminLogCode.IMPORT_NOT_ALLOWED_IN_HA.message()}));
           return buildResponse(null,new URI(strings[37]),jspObject).build();
        }
        jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[39],strings[41]);
        return buildResponse(new EntityTag(""),new URI(strings[38]),jspObject).build();
      } catch (Exception e ) {
         jspObject.setObject(e);
         return buildErrorResponse(jspObject).build();
      }
    }
    
    @POST 
    @Path("/importSite") 
    public Response importSite(@DefaultValue("FULL") @FormParam("mode") BackupRestoreMode mode,
                               @FormParam("location") String location,
                               @DefaultValue("false") @FormParam("isDR") boolean isDR) throws URISyntaxException {                            
      // Imports a backup into the configured site from the sanitized location, then schedules a
      // server stop.
      JspObject jspObject = baseContext.getJspObject();
      try {
        SiteManager.getInstance().assertSiteConfigured();
        location = sanitize(location);
        BackupRestore backupRestore = BackupRestore.getInstance();
        backupRestore.importSite(mode, location, isDR);
        // The stop is scheduled before the response is built, so it stays pending even if building
        // the response fails afterwards. An exception from importSite skips it.
        new TomcatController().stopServerAsynchronously(20000L);
        jspObject.setObject(AdminMacros.createOperationSuccessObject());        
        if (baseContext.getFormat() == Format.HTML) {        
          return Response.seeOther(new URI("")).build();
        }
        return buildResponse(null,new URI(strings[77]),jspObject).build();
      } catch (Exception e) {
        jspObject.setObject(e);
        return buildErrorResponse(jspObject).build();
      }
    }
    
    /*
     * The HTML view for the resource
     */     
     @GET 
     @Path("/backupRestoreInfo") 
     public Response getBackupRestoreInfo() throws URISyntaxException {
       JspObject jspObject = baseContext.getJspObject();
       buildResourceBreadcrumbs();
       try {
         BackupRestore backupRestoreManager = BackupRestore.getInstance();
         BackupRestoreInfo backupRestoreInfo = backupRestoreManager.getBackupRestoreInfo();
         // A null info object is replaced by a fresh instance, so the view always gets something
         // to render.
         if (backupRestoreInfo == null) {
            backupRestoreInfo = BackupRestoreInfo.newInstance();
         }
         jspObject.setObject(backupRestoreInfo);
         return buildResponse(null,new URI(strings[79]),jspObject).build();
       } catch (URISyntaxException e ) {
         jspObject.setObject(e);
         return buildErrorResponse(jspObject).build();
       }
     }
    
    /**
     * The HTML view for the resource
     */
    @GET
    @Path("/healthCheck") 
    public Response healthCheck() throws URISyntaxException {
      JspObject jspObject = baseContext.getJspObject();
      buildResourceBreadcrumbs();
      // Healthy: the host name goes into a request attribute and the success view is returned.
      // Unhealthy: a plain 500 response with the SITE_UNAVAILABLE message, bypassing the view.
      if (SiteManager.getInstance().healthCheck()) {
        try {
          String fullyQualifiedHostName = IPUtil.getFQLocalHost();
          httpServletRequest.setAttribute(strings[19], fullyQualifiedHostName);
        } catch (Exception e) {              
          // A failed host name lookup is logged at debug level and rethrown as PortalException, so
          // no success response is built.
          logger.debug(e.getLocalizedMessage());
          throw new PortalException(e.getLocalizedMessage());
        }
        jspObject.setObject(AdminMacros.createOperationSuccessObject());
        return buildResponse(null,new URI(strings[18]),jspObject).build();
      }
      return Response.status(500).entity(AdminLogCode.SITE_UNAVAILABLE.message()).build();
    } 

    /**
     * Empty in this resource, so the buildResourceBreadcrumbs calls in the handlers above add no
     * breadcrumbs.
     */
    @Override
    public void buildResourceBreadcrumbs() {
      
    }

    /**
     * Per-instance logger built from the default log, etc and stats directories; only healthCheck
     * uses it.
     */
    private Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(),
                                                              PathLocator.getEtcDir(false),
                                                              PathLocator.getDefaultStatsDir());
    
    /**
     * Static flag shared by all requests; false until getCreateNewSite flips it. It decides
     * whether the labeled blocks above stop at the first matching branch or run on.
     */
    public static boolean toggle; 
    /**
     * Filled once in the static initializer; each index used by the handlers maps to the entry at
     * the same index in the encoded array.
     */
    private static final String[] strings;
    
    // Encoded string table, decoded once when the class is loaded
    static {
      String[] encoded = new String[] {
          "", "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "", ""
      };
      // The output keeps the input length and order, so each decoded entry sits at its encoded
      // entry's index.
      strings = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++) {
        strings[index] = decode(encoded[index]);
      }
    }

    /**
     * Transforms each character by XOR with a mask picked by position modulo 5: 16, 10, 125, 122,
     * 79, then repeating. For example, index 7 gives 7 % 5 = 2 and mask 125. XOR is its own
     * inverse, so applying the same masks again restores the input. The result is interned, so
     * equal decoded strings share one instance.
     */
    private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int index = 0; index < chars.length; index++) {
        int mask;
        switch (index % 5) {
        case 0:
          mask = 16;
          break;
        case 1:
          mask = 10;
          break;
        case 2:
          mask = 125;
          break;
        case 3:
          mask = 122;
          break;
        default:
          mask = 79;
          break;
        }
        chars[index] = (char) (chars[index] ^ mask);
      }
      return new String(chars).intern();
    }
}
