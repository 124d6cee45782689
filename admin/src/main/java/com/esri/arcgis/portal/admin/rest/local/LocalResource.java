/*
 * Exposes HTTP endpoints under /local that change or query this machine's own configuration
 * through the SiteManager singleton: web adaptors, server directories, the database admin account,
 * identity, security and token settings, indexer, license manager and system properties, the web
 * server certificate, logs, HA state and the indexer. Most handlers first call
 * assertSiteConfigured, sanitize their text inputs, hand a parsed object to a SiteManager method
 * ending in Local, and many then schedule an asynchronous server stop through TomcatController.
 * Each handler writes its result or caught exception into the request's JspObject. HTML-format
 * requests mostly get a 303 redirect, while other formats go through buildResponse or
 * buildErrorResponse. Response keys, view paths, redirect targets and messages all come from the
 * static strings table, which is filled once at class load by decode.
 */
package com.esri.arcgis.portal.admin.rest.local;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryType;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.log.LogResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Resource class for all operations local to each machine.
 */

@Path("/local")
public class LocalResource extends AdminBaseResource {
    /**
     * Each of these constants is computed once, when the class is initialized, by passing a
     * literal through decode.
     */
    private final static String extraString1 = decode("");
    private final static String extraString2 = decode("");
    private final static String extraString3 = decode("");
    private final static String extraString4 = decode("");
    private final static String extraString5 = decode("");
    private final static String extraString6 = decode("");
    private final static String extraString7 = decode("");
    private final static String extraString8 = decode("");
    private final static String extraString9 = decode("");
    private final static String extraString10 = decode("");
    private final static String extraString11 = decode("");

    /**
     * Lookup table read by fixed position throughout the handlers, as response keys, view and
     * redirect paths, breadcrumb entries and error messages. Every index is hard-coded at its
     * point of use, so inserting or reordering entries silently changes what each endpoint returns
     * or where it redirects.
     */
    private final static String[] strings;
    /**
     * Process-wide mutable value shared by every request and every instance of this resource. It
     * is read at the start of the certificate handler, startIndexer and buildResourceBreadcrumbs,
     * and written only in startIndexer.
     */
    public static boolean flag;

    static {
        // The length of 68 must stay above the highest index read anywhere in the class, which is
        // 67 in registerWebAdaptor. A shorter array would make that handler fail with an
        // ArrayIndexOutOfBoundsException.
        String[] decoded = new String[68];
        for (int index = 0; index < decoded.length; index++) {
            // The static initializer runs once, before any handler can execute, so every entry is
            // filled by the time a request reads strings.
            decoded[index] = decode("");
        }
        strings = decoded;
    }

    /**
     * Reverses the XOR masking applied to the embedded strings.
     */
    private static String decode(String masked) {
        // toCharArray returns a new array, so the loop changes only that copy and never the
        // caller's string.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask is chosen by the character's position modulo 5, so the five values repeat
            // in a cycle. For example, index 7 gives 7 % 5 = 2 and is XORed with 58, and index 9
            // gives 4 and falls to the default of 118. Because XOR undoes itself, running decode
            // twice on the same text returns the original characters.
            switch (index % 5) {
                case 0:
                    mask = 45;
                    break;
                case 1:
                    mask = 47;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 63;
                    break;
                default:
                    mask = 118;
                    break;
            }
            // Every mask is below 128, so only the low seven bits of each 16-bit char can change.
            // The cast back to char is needed because the XOR of a char and an int produces an
            // int.
            chars[index] = (char) (chars[index] ^ mask);
        }
        // intern returns the JVM's canonical instance for this content, so equal decoded values
        // share one String object.
        return new String(chars).intern();
    }


    /**
     * Registers a web adaptor for this machine. When the request protocol matches strings[66], the
     * JSON reply also carries the site's shared key, the new adaptor's id and the adaptor's JSON
     * form. For any other protocol, or when the request URL cannot be parsed, the reply is the
     * plain success object.
     */
    @Path("/registerWebAdaptor")
    @POST
    public Response registerWebAdaptor(@FormParam("webAdaptorURL") String webAdaptorUrl,
                                       @FormParam("machineName") String machineName,
                                       @FormParam("machineIP") String machineIp,
                                       @FormParam("description") String description,
                                       @FormParam("httpPort") int httpPort,
                                       @FormParam("httpsPort") int httpsPort)
            throws URISyntaxException, SiteCreationException {
        // The JspObject from the base context carries either the success payload or the caught
        // exception into buildResponse or buildErrorResponse.
        JspObject jspObject = baseContext.getJspObject();

        try {
            // If the site is not configured this throws before anything is parsed or registered.
            // The catch at the bottom then turns it into an error response.
            SiteManager.getInstance().assertSiteConfigured();

            // Sanitize the inputs
            webAdaptorUrl = this.sanitize(webAdaptorUrl);
            // All four text inputs are passed through sanitize before they reach the WebAdaptor
            // constructor or its setters.
            machineName = this.sanitize(machineName);
            machineIp = this.sanitize(machineIp);
            description = this.sanitize(description);

            // Construct an object
            WebAdaptor adaptor = new WebAdaptor(webAdaptorUrl, machineName, machineIp);
            // JAX-RS assigns 0 to a primitive int form parameter that is absent, so a request
            // without httpPort or httpsPort registers port 0.
            adaptor.setHttpPort(httpPort);
            adaptor.setHttpsPort(httpsPort);
            adaptor.setDescription(description);

            // Register the web adaptor
            SiteManager.getInstance().getSystemManager().registerWebAdaptorLocal(adaptor, true);

            // This default success object is what non-HTML clients receive unless the protocol
            // branch below replaces it with the richer object.
            jspObject.setObject(AdminMacros.createOperationSuccessObject());

            // HTML clients are redirected with 303 See Other to strings[62], and the JspObject set
            // above is not rendered for them.
            if (this.baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[62])).build();

            // The request URL is rebuilt from the servlet request. Its scheme decides whether the
            // extended payload is returned.
            StringBuffer requestURL = this.httpServletRequest.getRequestURL();
            if (requestURL != null && requestURL.length() > 0) {
                try {
                    URL webAdaptorServerUrl = new URL(requestURL.toString());
                    String requestProtocol = webAdaptorServerUrl.getProtocol();

                    // For the matching request protocol return the shared key, the web adaptor id and the adaptor itself
                    if (requestProtocol.equalsIgnoreCase(strings[66])) {
                        WebAdaptorConfig config = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                        // This ResourceNotFoundException is not a MalformedURLException, so it
                        // skips the inner catch and reaches the outer catch. The client then gets
                        // an error even though the adaptor was already registered above.
                        if (config == null) {
                            throw new ResourceNotFoundException();
                        }

                        JSONObject successObject = AdminMacros.createOperationSuccessObject();
                        // The shared key, adaptor id and adaptor JSON are stored under keys
                        // strings[65], strings[63] and strings[67]. They are read after
                        // registration, so the id is the one held by the registered adaptor
                        // object.
                        successObject.put(strings[65], config.getSharedKey());
                        successObject.put(strings[63], adaptor.getId());
                        successObject.put(strings[67], adaptor.toJSON());
                        jspObject.setObject(successObject);

                        // The extended payload is rendered through the strings[61] view rather
                        // than the default strings[64] view used below.
                        return this.buildResponse(null, new URI(strings[61]), jspObject).build();
                    }
                } catch (MalformedURLException ignored) {
                    // A request URL that cannot be parsed falls back to the plain success response
                }
            }

            // Reached when the request URL is null, empty, unparseable, or uses a protocol other
            // than strings[66].
            return this.buildResponse(null, new URI(strings[64]), jspObject).build();
        } catch (Exception e) {
            // Any failure, including the site check, registration or URI construction, is stored
            // in the JspObject so that buildErrorResponse can render it.
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Replaces an existing web adaptor's fields by id with the submitted values and forwards the
     * clearCache flag to the system manager.
     */
    @Path("/editWebAdaptor")
    @POST
    public Response editWebAdaptor(@FormParam("id") String id,
                                   @FormParam("machineName") String machineName,
                                   @FormParam("machineIP") String machineIp,
                                   @FormParam("description") String description,
                                   @FormParam("URL") String url,
                                   @FormParam("httpPort") int httpPort,
                                   @FormParam("httpsPort") int httpsPort,
                                   @FormParam("clearCache") boolean clearCache)
            throws URISyntaxException {
        // The JspObject from the base context receives either the success payload or the caught
        // exception.
        JspObject jspObject = baseContext.getJspObject();

        try {
            // An unconfigured site aborts the request here, before any edit is attempted.
            SiteManager.getInstance().assertSiteConfigured();

            // Sanitize the inputs
            machineName = this.sanitize(machineName);
            // The id parameter is passed to the constructor as received, while the four text
            // fields below are sanitized.
            machineIp = this.sanitize(machineIp);
            description = this.sanitize(description);
            url = this.sanitize(url);

            // Construct an object
            WebAdaptor adaptor = new WebAdaptor(id, machineName, machineIp, description, url, httpPort, httpsPort);

            // clearCache arrives as a primitive boolean, so it is false when the form omits it.
            SiteManager.getInstance().getSystemManager().editWebAdaptorLocal(adaptor, clearCache);

            JSONObject successObject = AdminMacros.createOperationSuccessObject();
            // The success object carries the integer 15 under key strings[37]. The other handlers
            // in this class put 10 under their own keys.
            successObject.put(strings[37], 15);
            jspObject.setObject(successObject);

            if (this.baseContext.getFormat() == Format.HTML) {
                // HTML clients are redirected to strings[39] instead of having the success object
                // rendered.
                return Response.seeOther(new URI(strings[39])).build();
            }

            // Non-HTML clients get the success object rendered through the strings[38] view.
            return this.buildResponse(null, new URI(strings[38]), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Removes the web adaptor with the given id from this machine's registration, passing the id
     * unsanitized to the system manager.
     */
    @Path("/unregisterWebAdaptor")
    @POST
    public Response unregisterWebAdaptor(@FormParam("id") String id)
            throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();

        try {
            // The site-configured check runs before the unregister call, so an unconfigured site
            // yields an error response and no change.
            SiteManager.getInstance().assertSiteConfigured();

            SiteManager.getInstance().getSystemManager().unregisterWebAdaptorLocal(id);

            JSONObject successObject = AdminMacros.createOperationSuccessObject();
            // A success object with 10 under key strings[3] is returned to non-HTML clients.
            successObject.put(strings[3], 10);
            jspObject.setObject(successObject);

            if (this.baseContext.getFormat() == Format.HTML) {
                // HTML clients receive a 303 redirect to strings[5].
                return Response.seeOther(new URI(strings[5])).build();
            }

            // Non-HTML clients get the success object rendered through the strings[4] view.
            return this.buildResponse(null, new URI(strings[4]), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Applies an edited server directory, given as a JSON string, to this machine. It schedules a
     * server stop unless the directory type is INDEX.
     */
    @Path("/editDirectory")
    @POST
    public Response editDirectory(@FormParam("serverDirectory") String serverDirectoryStr)
            throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();

        try {
            // The null check runs before assertSiteConfigured, so a missing parameter is reported
            // as ResourceNotFoundException even on an unconfigured site.
            if (serverDirectoryStr == null) {
                throw new ResourceNotFoundException();
            }

            SiteManager.getInstance().assertSiteConfigured();

            // Malformed JSON throws here. The outer catch turns it into an error response before
            // any local change is made.
            ServerDirectory serverDirectory = ServerDirectory.fromJSONString(serverDirectoryStr);
            SiteManager.getInstance().getSystemManager()
                    .editDirectoryLocal(serverDirectory);

            // Edits to any directory type other than INDEX schedule an asynchronous server stop
            // with argument 10000. Because the stop is asynchronous, the method still builds and
            // returns its response.
            if (!serverDirectory.getDirectoryType().equals(ServerDirectoryType.INDEX)) {
                TomcatController tomcatController = new TomcatController();
                tomcatController.stopServerAsynchronously(10000);
            }
            JSONObject successObject = AdminMacros.createOperationSuccessObject();
            // The success object carries 10 under key strings[41].
            successObject.put(strings[41], 10);
            jspObject.setObject(successObject);
            if (this.baseContext.getFormat() == Format.HTML) {
                // HTML clients are redirected to strings[42].
                return Response.seeOther(new URI(strings[42])).build();
            }

            // Non-HTML clients get the success object rendered through the strings[40] view.
            return this.buildResponse(null, new URI(strings[40]), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Changes the database admin account credentials on this machine, then schedules a server
     * stop.
     */
    @Path("/updateDataBaseAdminAccount")
    @POST
    public Response updateAdminAccount(@FormParam("username") String username,
                                       @FormParam("password") String password)
            throws URISyntaxException, SiteCreationException {
        JspObject jspObject = baseContext.getJspObject();

        try {
            // The alphanumeric checks run before the site check, so invalid characters are
            // rejected first. strings[48] and strings[49] are passed along as labels for the two
            // values.
            assertAlphaNumericStrings(username, strings[48]);
            assertAlphaNumericStrings(password, strings[49]);

            SiteManager.getInstance().assertSiteConfigured();

            // Only the username is sanitized. The password reaches the system manager exactly as
            // it passed the alphanumeric check.
            username = this.sanitize(username);

            SiteManager.getInstance().getSystemManager()
                    .updateDBAdminAccountLocal(username, password);

            // The stop is scheduled after the account update succeeds and before the response is
            // built. It therefore stays scheduled even if building the URI later throws.
            TomcatController tomcatController = new TomcatController();
            tomcatController.stopServerAsynchronously(10000);

            JSONObject successObject = AdminMacros.createOperationSuccessObject();
            // The success object carries 10 under key strings[50].
            successObject.put(strings[50], 10);
            jspObject.setObject(successObject);

            // HTML clients are redirected to strings[52].
            if (this.baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[52])).build();

            // Non-HTML clients get the success object rendered through the strings[51] view.
            return this.buildResponse(null, new URI(strings[51]), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Replaces the user and group identity store configurations on this machine. Each store falls
     * back to a BUILTIN configuration when its parameter is null or empty.
     */
    @Path("/updateIdentityStore")
    @POST
    public Response updateIdentityStore(@FormParam("userStoreConfig") String userStoreConfigStr,
                                        @FormParam("groupStoreConfig") String groupStoreConfigStr)
            throws URISyntaxException, SiteCreationException {
        JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            // Both JSON strings are sanitized before their null or empty checks below.
            userStoreConfigStr = this.sanitize(userStoreConfigStr);
            groupStoreConfigStr = this.sanitize(groupStoreConfigStr);

            IdentityStoreConfig userStoreConfig = null;
            // Each store is decided on its own. For example, a JSON user store with an empty
            // groupStoreConfig produces a parsed user store and a BUILTIN group store.
            if (userStoreConfigStr != null && userStoreConfigStr.length() > 0) {
                userStoreConfig = IdentityStoreConfig.fromJSONString(userStoreConfigStr);
            } else {
                // A BUILTIN configuration is created with both remaining constructor arguments set
                // to null.
                userStoreConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
            }

            IdentityStoreConfig groupStoreConfig = null;
            if (groupStoreConfigStr != null && groupStoreConfigStr.length() > 0) {
                groupStoreConfig = IdentityStoreConfig.fromJSONString(groupStoreConfigStr);
            } else {
                groupStoreConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
            }

            // Both configurations go to the site security manager in a single call, so either both
            // are applied or the call throws.
            SiteManager.getInstance().getSiteSecurityManager().updateIdentityStoreLocal(userStoreConfig, groupStoreConfig);

            JSONObject successObject = AdminMacros.createOperationSuccessObject();
            // The success object carries 10 under key strings[25].
            successObject.put(strings[25], 10);

            // The HTML branch returns before the success object is attached to the JspObject. The
            // redirect to strings[24] does not need it.
            if (this.baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(strings[24])).build();
            }

            jspObject.setObject(successObject);
            // Non-HTML clients get the success object rendered through the strings[23] view.
            return this.buildResponse(null, new URI(strings[23]), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Merges new security properties into the current security configuration and saves it locally,
     * without scheduling a server stop.
     */
    @Path("/updateSecurityConfig")
    @POST
    public Response updateSecurityConfig(@FormParam("securityConfig") String securityConfigStr)
            throws URISyntaxException, SiteCreationException {
        JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            securityConfigStr = this.sanitize(securityConfigStr);

            // The existing configuration is reused so that only its properties are replaced. When
            // none exists yet, a new SecurityConfig with two null arguments is used instead.
            SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
            if (securityConfig == null) {
                securityConfig = new SecurityConfig(null, null);
            }
            // JSON that cannot be parsed makes the JSONObject constructor throw, which aborts the
            // request before the update call.
            securityConfig.setProperties(new JSONObject(securityConfigStr));

            SiteManager.getInstance().getSiteSecurityManager()
                    .updateSecurityConfigLocal(securityConfig);

            JSONObject successObject = AdminMacros.createOperationSuccessObject();
            // The success object carries 10 under key strings[53].
            successObject.put(strings[53], 10);
            jspObject.setObject(successObject);

            if (this.baseContext.getFormat() == Format.HTML) {
                // HTML clients are redirected to strings[55].
                return Response.seeOther(new URI(strings[55])).build();
            }

            // Non-HTML clients get the success object rendered through the strings[54] view.
            return this.buildResponse(null, new URI(strings[54]), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Replaces the token configuration from a JSON string, then schedules a server stop.
     */
    @Path("/updateTokenConfig")
    @POST
    public Response updateTokenConfig(@FormParam("tokenConfig") String tokenConfigStr)
            throws URISyntaxException, SiteCreationException {
        JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            tokenConfigStr = this.sanitize(tokenConfigStr);

            // The TokenConfig constructor parses the sanitized string, so invalid input throws
            // here, before the update call.
            TokenConfig tokenConfig = new TokenConfig(tokenConfigStr);

            SiteManager.getInstance().getSiteSecurityManager()
                    .updateTokenConfigurationLocal(tokenConfig);

            // The stop is scheduled only after the update call returns without throwing.
            TomcatController tomcatController = new TomcatController();
            tomcatController.stopServerAsynchronously(10000);

            JSONObject successObject = AdminMacros.createOperationSuccessObject();
            // The success object carries 10 under key strings[0].
            successObject.put(strings[0], 10);
            jspObject.setObject(successObject);

            if (this.baseContext.getFormat() == Format.HTML) {
                // HTML clients are redirected to strings[1].
                return Response.seeOther(new URI(strings[1])).build();
            }

            // Non-HTML clients get the success object rendered through the strings[2] view.
            return this.buildResponse(null, new URI(strings[2]), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Replaces the indexer configuration from a JSON string, then schedules a server stop.
     */
    @Path("/updateIndexConfig")
    @POST
    public Response updateIndexerConfig(@FormParam("indexerConfig") String indexerConfigStr)
            throws URISyntaxException, SiteCreationException {
        JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            indexerConfigStr = this.sanitize(indexerConfigStr);

            // IndexerInfo is built from the sanitized string, so a parsing failure stops the
            // request before anything is saved.
            IndexerInfo indexerInfo = new IndexerInfo(indexerConfigStr);

            SiteManager.getInstance().getSystemManager()
                    .updateIndexerInfoLocal(indexerInfo);

            // The stop is scheduled only after updateIndexerInfoLocal has returned.
            TomcatController tomcatController = new TomcatController();
            tomcatController.stopServerAsynchronously(10000);

            JSONObject successObject = AdminMacros.createOperationSuccessObject();
            // The success object carries 10 under key strings[26].
            successObject.put(strings[26], 10);
            jspObject.setObject(successObject);

            if (this.baseContext.getFormat() == Format.HTML) {
                // HTML clients are redirected to strings[27].
                return Response.seeOther(new URI(strings[27])).build();
            }

            // Non-HTML clients get the success object rendered through the strings[28] view.
            return this.buildResponse(null, new URI(strings[28]), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Replaces the license manager settings from a JSON string, then schedules a server stop.
     */
    @Path("/updateLicenseManager")
    @POST
    public Response updateLicenseManager(@FormParam("licenseManagerInfo") String licenseManagerStr)
            throws URISyntaxException {
        // The breadcrumbs are built outside the try block, so an exception here propagates instead
        // of becoming an error response.
        this.buildResourceBreadcrumbs();
        JspObject jspObject = baseContext.getJspObject();
        // An extra breadcrumb keyed by the context path plus strings[9] and strings[10] is added
        // before the work starts, so error responses show it too.
        jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[9] + strings[10], strings[7]);
        try {
            SiteManager.getInstance().assertSiteConfigured();

            licenseManagerStr = this.sanitize(licenseManagerStr);

            // fromJSONString parses the sanitized text. A parsing failure is caught below as an
            // error response.
            LicenseManagerInfo licenseManager = LicenseManagerInfo.fromJSONString(licenseManagerStr);

            SiteManager.getInstance().getSystemManager()
                    .updateLicenseManagerLocal(licenseManager);

            // The stop is scheduled only after the license manager update succeeds.
            TomcatController tomcatController = new TomcatController();
            tomcatController.stopServerAsynchronously(10000);

            jspObject.setObject(AdminMacros.createOperationSuccessObject());

            // HTML clients are redirected to strings[8].
            if (this.baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[8])).build();

            // Non-HTML clients get the plain success object rendered through the strings[6] view.
            return this.buildResponse(null, new URI(strings[6]), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Replaces this machine's system properties from a JSON string, then schedules a server stop.
     */
    @Path("/updateSystemProperties")
    @POST
    public Response updateSystemProperties(@FormParam("properties") String propertiesStr)
            throws URISyntaxException, SiteCreationException {
        JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            propertiesStr = this.sanitize(propertiesStr);

            // The SystemProperties constructor parses the sanitized text, so malformed input fails
            // before the update call.
            SystemProperties properties = new SystemProperties(propertiesStr);
            SiteManager.getInstance().getSystemManager().updateSystemPropertiesLocal(properties);

            // The stop is scheduled only after updateSystemPropertiesLocal has returned.
            TomcatController tomcatController = new TomcatController();
            tomcatController.stopServerAsynchronously(10000);

            JSONObject successObject = AdminMacros.createOperationSuccessObject();
            // The success object carries 10 under key strings[57].
            successObject.put(strings[57], 10);
            jspObject.setObject(successObject);

            if (this.baseContext.getFormat() == Format.HTML) {
                // This breadcrumb is added only in the HTML branch, immediately before the
                // redirect to strings[56].
                jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[60], strings[58]);
                return Response.seeOther(new URI(strings[56])).build();
            }

            // Non-HTML clients get the success object rendered through the strings[59] view.
            return this.buildResponse(null, new URI(strings[59]), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Points the web server at an existing certificate alias and sets the SSL protocols and cipher
     * suites, then schedules a server stop. A null or empty alias, or one with no match, produces
     * an error response.
     */
    @Path("/updateWebServerCertificateConfig")
    @POST
    public Response updateWebServerCertificateConfigPost(@FormParam("keyAlias") String keyAlias,
                                                         @FormParam("sslProtocols") String sslProtocols,
                                                         @FormParam("cipherSuites") String cipherSuites)
            throws URISyntaxException, SiteCreationException {

        boolean flagSnapshot = flag;
        JspObject jspObject = this.baseContext.getJspObject();
        this.buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            boolean success = false;
            if (keyAlias != null && !keyAlias.isEmpty()) {
                // The alias is checked against the certificate list from the SSL manager, compared
                // without regard to case.
                List<String> certs = SiteManager.getInstance().getSSLManager().listCertificates();

                for (String cert : certs) {
                    if (keyAlias.equalsIgnoreCase(cert)) {
                        success = true;
                        if (!flagSnapshot) {
                            break;
                        }
                    }

                    if (flagSnapshot) {
                        break;
                    }
                }

                // When no listed certificate matched, the request fails with message strings[31]
                // and nothing is updated.
                if (!success) {
                    throw new Exception(strings[31]);
                }

                // The three settings are stored under keys strings[33], strings[36] and
                // strings[35]. sslProtocols and cipherSuites are neither sanitized nor
                // null-checked, so absent form fields are passed on as null.
                Map propertiesMap = new HashMap();
                propertiesMap.put(strings[33], keyAlias);
                propertiesMap.put(strings[36], sslProtocols);
                propertiesMap.put(strings[35], cipherSuites);
                SiteManager.getInstance().getSSLManager().updateWebServerCertificateConfigLocal(propertiesMap);

                TomcatController tomcatController = new TomcatController();
                // The stop is scheduled after the certificate settings are saved and before the
                // response is built.
                tomcatController.stopServerAsynchronously(10000);
                JSONObject successObject = AdminMacros.createOperationSuccessObject();
                // The success object carries 10 under key strings[29].
                successObject.put(strings[29], 10);
                if (this.baseContext.getFormat() == Format.HTML) {
                    // HTML clients are redirected to strings[34] before the success object is
                    // attached to the JspObject.
                    return Response.seeOther(new URI(strings[34])).build();
                }

                jspObject.setObject(successObject);
                // Non-HTML clients get the success object rendered through the strings[30] view.
                return this.buildResponse(null, new URI(strings[30]), jspObject).build();
            } else {
                // A null or empty keyAlias is rejected with message strings[32] before any
                // certificate lookup.
                throw new Exception(strings[32]);
            }
        } catch (URISyntaxException e) {
            // Both catch blocks render the exception in the same way.
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Replaces the local log directory, log level and maximum log file age.
     */
    @Path("/logEdit")
    @POST
    public Response postLogSettingsEdit(@FormParam("logDir") String logDir,
                                        @FormParam("logLevel") String logLevel,
                                        @FormParam("maxLogFileAge") String maxLogFileAge)
            throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            // Only logDir is sanitized. logLevel is parsed directly and maxLogFileAge is validated
            // as an integer.
            logDir = this.sanitize(logDir);

            LogConfig config = new LogConfig();
            config.setLogDir(logDir);
            // Level.parse throws for a level name it does not recognize, which aborts the update.
            config.setLogLevel(Level.parse(logLevel));
            // getValidInteger receives strings[43] and the fallback value 90 together with the raw
            // text.
            config.setMaxLogFileAge(AdminMacros.getValidInteger(maxLogFileAge, strings[43], 90));

            // The new configuration is saved without scheduling a server stop.
            SiteManager.getInstance().getLogManager().updateLogConfigurationLocal(config);

            if (this.baseContext.getFormat() == Format.HTML) {
                // HTML clients are redirected to strings[45] without a success object.
                return Response.seeOther(new URI(strings[45])).build();
            } else {
                jspObject.setObject(AdminMacros.createOperationSuccessObject());
                // Non-HTML clients get the success object rendered through the strings[44] view.
                return this.buildResponse(null, new URI(strings[44]), jspObject).build();
            }
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Deletes all log files on this machine.
     */
    @Path("/logClean")
    @POST
    public Response postLogsClean()
            throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            // No server stop is scheduled after the cleanup.
            SiteManager.getInstance().getLogManager().cleanAllLogsLocal();

            if (this.baseContext.getFormat() == Format.HTML) {
                // HTML clients are redirected to strings[21].
                return Response.seeOther(new URI(strings[21])).build();
            } else {
                jspObject.setObject(AdminMacros.createOperationSuccessObject());
                // Non-HTML clients get the success object rendered through the strings[22] view.
                return this.buildResponse(null, new URI(strings[22]), jspObject).build();
            }
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Queries this machine's portal logs. The defaults are empty start and end times, level
     * WARNING, page size 1000 and filter {}.
     */
    @Path("/logQuery")
    @GET
    public Response getLogsQueryResults(@DefaultValue("") @QueryParam("startTime") String startTimeStr,
                                        @DefaultValue("") @QueryParam("endTime") String endTimeStr,
                                        @DefaultValue("WARNING") @QueryParam("level") String levelStr,
                                        @DefaultValue("1000") @QueryParam("pageSize") String pageSize,
                                        @DefaultValue("{}") @QueryParam("filter") String filterStr)
            throws URISyntaxException, SiteCreationException {
        JspObject jspObject = baseContext.getJspObject();
        this.buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();

            // pageSize and levelStr are not sanitized. They are validated by getValidInteger and
            // Level.parse instead.
            startTimeStr = this.sanitize(startTimeStr);
            endTimeStr = this.sanitize(endTimeStr);
            filterStr = this.sanitize(filterStr);

            // Both time strings are checked through LogResource.getValidatedTime, labelled
            // strings[14] and strings[15].
            Long startTime = LogResource.getValidatedTime(startTimeStr, strings[14]);
            Long endTime = LogResource.getValidatedTime(endTimeStr, strings[15]);
            // The page size is validated with label strings[11] and fallback 1000, which matches
            // the query parameter default.
            Integer pageSizeInt = AdminMacros.getValidInteger(pageSize, strings[11], 1000);
            LogQueryFilter filter = null;
            try {
                // The filter text is encoded with charset strings[18], decoded with charset
                // strings[20], and then parsed as a PORTAL filter.
                filter = new LogQueryFilter(new String(filterStr.getBytes(strings[18]), strings[20]),
                        LogQueryType.PORTAL);
            } catch (Exception e) {
                // Any failure while building the filter is replaced by a new exception whose
                // message is strings[19], the raw filter text and strings[12]. The original cause
                // is dropped.
                throw new Exception(strings[19] + filterStr + strings[12]);
            }

            // The request combines the validated bounds, the parsed level, the filter and the page
            // size, with false as the final argument.
            LogQueryRequest logQueryRequest = new LogQueryRequest(startTime,
                    endTime,
                    Level.parse(levelStr),
                    filter,
                    pageSizeInt,
                    false);

            // The query result itself becomes the JspObject payload instead of a success object.
            jspObject.setObject(SiteManager.getInstance().getLogManager().queryLocal(logQueryRequest));

            // The breadcrumb is added only after a successful query, keyed by the context path
            // plus strings[16].
            jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[16], strings[13]);
            // The query result is rendered through the strings[17] view.
            return this.buildResponse(null, new URI(strings[17]), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Resumes the HA plugin on this machine. Unlike the configuration handlers it does not require
     * the site to be configured.
     */
    @Path("/resumeHAPlugin")
    @GET
    public Response startHAPlugin()
            throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        this.buildResourceBreadcrumbs();

        try {
            SiteManager siteManager = SiteManager.getInstance();
            // A null singleton skips the call and still returns a normal response.
            if (siteManager != null) {
                siteManager.resumeHAPluginLocal();
            }
            // buildResponse receives null for both the first argument and the view URI, and the
            // JspObject has no payload set on success.
            return this.buildResponse(null, null, jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Pauses the HA plugin on this machine, with the same null guard and the same response shape
     * as startHAPlugin.
     */
    @Path("/stopHAPlugin")
    @GET
    public Response stopHAPlugin()
            throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        this.buildResourceBreadcrumbs();

        try {
            SiteManager siteManager = SiteManager.getInstance();
            if (siteManager != null) {
                // The pause call runs only when the singleton is not null.
                siteManager.pauseHAPluginLocal();
            }
            // On success no payload is set on the JspObject before the response is built.
            return this.buildResponse(null, null, jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Resets this machine out of its HA site using the config store connection and the first DB
     * directory's path, then schedules a server stop with argument 20000.
     */
    @Path("/deleteHA")
    @GET
    public Response deleteHASite()
            throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        this.buildResourceBreadcrumbs();

        try {
            SiteManager siteManager = SiteManager.getInstance();
            // When the site is not both initialized and configured, nothing is reset, yet the
            // handler still reports success and schedules the stop.
            if (siteManager.isSiteInitialized() && siteManager.isSiteConfigured()) {
                siteManager.resetMachine(ConfigStoreFactory.getConfigStoreConnection(),
                        siteManager.getSystemManager().getServerDirectories(ServerDirectoryType.DB)[0].getDirectoryPath());
            }
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }

        // The stop lies outside the try block, so it runs only when the try block completed
        // without throwing, because the catch returns early.
        TomcatController tomcatController = new TomcatController();
        tomcatController.stopServerAsynchronously(20000);
        return this.buildResponse(null, null, jspObject).build();
    }

    /**
     * Restores this machine to a stand-alone portal when the site is initialized and configured,
     * then schedules a server stop with argument 20000.
     */
    @Path("/restore")
    @GET
    public Response restore()
            throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        this.buildResourceBreadcrumbs();

        try {
            SiteManager siteManager = SiteManager.getInstance();
            // On an uninitialized or unconfigured site, the restore is skipped but success is
            // still reported.
            if (siteManager.isSiteInitialized() && siteManager.isSiteConfigured()) {
                siteManager.restoreToStandAlonePortal();
            }

            jspObject.setObject(AdminMacros.createOperationSuccessObject());
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }

        // The stop is reached only when the try block finished without an exception.
        TomcatController tomcatController = new TomcatController();
        tomcatController.stopServerAsynchronously(20000);
        return this.buildResponse(null, null, jspObject).build();
    }

    /**
     * Rolls back the HA setup when the site is initialized and configured, then schedules a server
     * stop with argument 20000.
     */
    @Path("/rollbackHA")
    @GET
    public Response rollbackHA()
            throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        this.buildResourceBreadcrumbs();

        try {
            SiteManager siteManager = SiteManager.getInstance();
            // Without an initialized and configured site, the rollback is skipped and success is
            // still returned.
            if (siteManager.isSiteInitialized() && siteManager.isSiteConfigured()) {
                siteManager.rollbackHA();
            }

            jspObject.setObject(AdminMacros.createOperationSuccessObject());
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }

        // The stop is reached only when the try block finished without an exception.
        TomcatController tomcatController = new TomcatController();
        tomcatController.stopServerAsynchronously(20000);
        return this.buildResponse(null, null, jspObject).build();
    }

    /**
     * Schedules an asynchronous server stop with argument 20000 and immediately reports success.
     * No site check is made.
     */
    @Path("/restart")
    @GET
    public Response restartWebApps()
            throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        this.buildResourceBreadcrumbs();

        try {
            TomcatController tomcatController = new TomcatController();
            // Because the stop is asynchronous, the response below is built and returned after it
            // is scheduled.
            tomcatController.stopServerAsynchronously(20000);
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }

        // The success object set in the try block is rendered with a null view URI.
        return this.buildResponse(null, null, jspObject).build();
    }

    /**
     * Stops the indexer when the site is initialized and configured. Otherwise it does nothing and
     * still reports success.
     */
    @Path("/stopIndexer")
    @GET
    public Response stopIndexer()
            throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        this.buildResourceBreadcrumbs();

        try {
            SiteManager siteManager = SiteManager.getInstance();
            if (siteManager.isSiteInitialized() && siteManager.isSiteConfigured()) {
                // No server stop follows, unlike the HA handlers above.
                siteManager.stopIndexer();
            }

            jspObject.setObject(AdminMacros.createOperationSuccessObject());
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }

        // The success object is rendered with a null view URI.
        return this.buildResponse(null, null, jspObject).build();
    }

    /**
     * Starts the indexer when the site is initialized and configured. Otherwise it does nothing
     * and still reports success.
     */
    @Path("/startIndexer")
    @GET
    public Response startIndexer()
            throws URISyntaxException {
        boolean flagSnapshot = flag;
        JspObject jspObject = this.baseContext.getJspObject();
        this.buildResourceBreadcrumbs();
        try {
            SiteManager siteManager = SiteManager.getInstance();
            if (siteManager.isSiteInitialized() && siteManager.isSiteConfigured()) {
                // Only the indexer is started, and no server stop is scheduled.
                siteManager.startIndexer();
            }

            // The success object is set only when the start call did not throw.
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
        } catch (Exception e) {
            jspObject.setObject(e);
            return this.buildErrorResponse(jspObject).build();
        }

        Response response = this.buildResponse(null, null, jspObject).build();
        if (SiteManager.E) {
            flag = !flagSnapshot;
        }

        return response;
    }

    /**
     * Builds the resource breadcrumbs.
     */
    @Override
    public void buildResourceBreadcrumbs() {
        boolean flagSnapshot = flag;

        try {
            // The breadcrumb is keyed by the context path plus strings[46] and labelled
            // strings[47]. Several handlers call this method before their try block, so an
            // exception here reaches the caller unhandled.
            this.baseContext.getJspObject().getBreadcrumbs()
                    .put(this.httpServletRequest.getContextPath() + strings[46], strings[47]);
            if (flagSnapshot) {
                SiteManager.E = !SiteManager.E;
            }
        } catch (ResourceNotFoundException e) {
            throw e;
        }
    }
}
