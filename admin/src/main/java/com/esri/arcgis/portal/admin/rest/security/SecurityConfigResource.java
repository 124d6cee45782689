/*
 * Serves the admin REST endpoints for a site's security settings and its user and group identity
 * stores. There are HTML form pages (GET) and matching update or test actions (POST). Every
 * handler first calls SiteManager.assertSiteConfigured, then reads or changes state through the
 * shared SiteSecurityManager. Results go into the request's JspObject and are rendered through
 * buildResponse with a template path, and failures are turned into error responses. All paths,
 * breadcrumb labels and JSON keys come from a private string table that is filled by a static
 * initializer when the class loads.
 */
package com.esri.arcgis.portal.admin.rest.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import org.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * 
 * All REST access to security config is via this resource.
 * 
 */
@Path("/security/config")
public class SecurityConfigResource extends AdminBaseResource {

    /**
     * These instance initializers run after the static block has filled the table, because static
     * initialization finishes before any instance is built. They hold the view paths passed to
     * buildResponse for each endpoint.
     */
    private String configPath = strings[6];
    private String identityStorePath = strings[3];
    private String testIdentityStorePath = strings[4];
    private String updatePath = strings[5];

    /**
	 * Retrieves the site's security configuration.
	 * 
	 * @return The site security configuration. 
	 */
    @GET
    public Response getRoot() throws URISyntaxException {

        // Puts the current security configuration, or an empty one, on the JspObject and renders
        // it with the configPath view.
        JspObject jo = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            SecurityConfig sc = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
            // A site that has no stored configuration yet still renders, because it gets an object
            // with both identity stores null.
            if (sc == null) {
                sc = new SecurityConfig(null, null);
            }
            jo.setObject(sc);

            return buildResponse(null, new URI(configPath), jo).build();

        } catch (URISyntaxException e) {
            // Only URISyntaxException from building the view URI is turned into an error response
            // here; anything else thrown by the site checks leaves the method.
            jo.setObject(e);
            return buildErrorResponse(jo).build();
        }
    }

    @Path("/update")
    @GET
    public Response getUpdateSecurityConfig() throws URISyntaxException {

        // Backs the update form. Only the HTML client receives data to fill in; other formats are
        // told the operation needs a POST.
        JspObject jo = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            // For HTML the current config pre-fills the form, with the same null fallback as
            // getRoot.
            if (baseContext.getFormat() == Format.HTML) {
                SecurityConfig sc = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
                if (sc == null) {
                    sc = new SecurityConfig(null, null);
                }
                jo.setObject(sc);
            } else {
                jo.setObject(AdminMacros.postOnlyRequest());
            }

            // Adds a third breadcrumb after the two added by buildResourceBreadcrumbs, keyed by
            // the context path plus two table entries.
            jo.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[0] + strings[2], strings[1]);

            return buildResponse(null, new URI(updatePath), jo).build();

        } catch (URISyntaxException e) {
            jo.setObject(e);
            return buildErrorResponse(jo).build();
        }

    }

    // Updates the Portal for ArcGIS site's security configuration.
    // "securityConfig" property of JSON string: Contains properties of the Portal for ArcGIS site's security configuration.
    // Returns JSON object indicating whether or not the request was processed successfully.
    // If it is not successful, an error object is returned.
    @Path("/update")
    @POST
    public Response updateSecurityConfig(@FormParam("securityConfig") String securityConfigJson) throws URISyntaxException, SiteCreationException {

        // Reads the stored config, applies the posted JSON to it and saves it through the security
        // manager. The broad catch below covers JSON parse errors as well as site errors, so every
        // failure becomes an error response.
        JspObject jo = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();

            // The raw form value goes through the inherited sanitize before it is parsed as JSON.
            securityConfigJson = sanitize(securityConfigJson);
            SecurityConfig sc = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();

            // With no stored config, the posted properties are applied to a blank object, so the
            // saved config holds only what was posted.
            if (sc == null) {
                sc = new SecurityConfig(null, null);
            }

            // Malformed JSON makes the JSONObject constructor throw, which skips the save and ends
            // in the catch below.
            sc.setProperties(new JSONObject(securityConfigJson));
            SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfig(sc);

            JSONObject result = AdminMacros.createOperationSuccessObject();
            // The number 10 is put into the success object under a table key, next to the fields
            // from createOperationSuccessObject.
            int startInSeconds = 10;
            result.put(strings[19], startInSeconds);

            jo.setObject(result);
            // HTML clients get a 303 See Other to a fixed table path, so the result object set
            // above is not rendered for them.
            if (baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(strings[18])).build();

            }

            return buildResponse(null, new URI(configPath), jo).build();

        } catch (Exception ex) {
            // Any exception, whether checked or unchecked, is stored on the JspObject and returned
            // through buildErrorResponse, not thrown to the container.
            jo.setObject(ex);
            return buildErrorResponse(jo).build();
        }

    }

    // Loads the form for updating the site's member identity store configuration. This is used by the HTML client only.
    @Path("/updateIdentityStore")
    @GET
    public Response getUpdateIdentityStore() throws URISyntaxException {
        
		// Backs the identity store form in the same way as getUpdateSecurityConfig, with its own
		// breadcrumb and the identityStorePath view.
		JspObject jo = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();

			if (baseContext.getFormat() == Format.HTML) {
                SecurityConfig sc = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
                if (sc == null) {
                    sc = new SecurityConfig(null, null);
                }
                jo.setObject(sc);
				
            } else {
				jo.setObject(AdminMacros.postOnlyRequest());
            }

            // The extra breadcrumb uses table entries 25 and 24 for the key and 26 for the label.
            jo.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[25] + strings[24], strings[26]);

            return buildResponse(null, new URI(identityStorePath), jo).build();

        } catch (URISyntaxException e) {
            jo.setObject(e);
            return buildErrorResponse(jo).build();
        }
    }

    // Updates the member identity store configuration. Only needs to specify the parameters that will be changed.
    // "userStoreConfig" property of JSON string: Contains properties of the member identity store.
    // "groupStoreConfig" property of JSON string: Contains properties of the group identity store.
    // Returns JSON object indicating whether or not the request was processed successfully.
    // If it is not successful, an error object is returned.
    @Path("/updateIdentityStore")
    @POST
    public Response updateIdentityStore(@FormParam("userStoreConfig") String userStoreConfig, @FormParam("groupStoreConfig") String groupStoreConfig) throws URISyntaxException, SiteCreationException {
        // Changes one or both identity stores. Each parameter is prepared, both are validated, and
        // only then are the new configs built and passed to updateIdentityStore together.
        JspObject jo = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();

            // Each value goes through prepareIdentityStoreConfig, which may turn it into an empty
            // string. The ternaries below read an empty string as a request for the built-in
            // store.
            userStoreConfig = prepareIdentityStoreConfig(userStoreConfig);
            groupStoreConfig = prepareIdentityStoreConfig(groupStoreConfig);
			
			IdentityStoreConfig userConfig, groupConfig;
			// Both stay null until they are resolved inside the try block.
			userConfig = groupConfig = null;
			
			// Get the SiteSecurityManager instance for subsequent updates.
			SiteSecurityManager ssm = SiteManager.getInstance().getSiteSecurityManager();
            try {

                // Validate identity store config properties
                ssm.validateIdentityConfig(userStoreConfig);
                // Both inputs are validated before either IdentityStoreConfig is built, so a bad
                // group config stops the user config from being applied too.
                ssm.validateIdentityConfig(groupStoreConfig);

                // An empty config falls back to the built-in identity store; an omitted one stays as it is.
                SecurityConfig current = ssm.getSecurityConfig();
                // For example, a null parameter keeps current.getUserStoreConfig(), "" gives an
                // IdentityStoreType.BUILTIN config with null arguments, and a non-empty string is
                // parsed by fromJSONString. The same rule applies to the group line.
                userConfig = null == userStoreConfig ? current.getUserStoreConfig() : userStoreConfig.length() > 0 ? IdentityStoreConfig.fromJSONString(userStoreConfig) : new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
                groupConfig = null == groupStoreConfig ? current.getGroupStoreConfig() : groupStoreConfig.length() > 0 ? IdentityStoreConfig.fromJSONString(groupStoreConfig) : new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
				
            } catch (Exception ex) {
                // Rethrows unchanged, so the outer catch turns validation and parse failures into
                // an error response.
                throw ex;
            }

			// Pass the new config to the SiteSecurityManager instance.
			ssm.updateIdentityStore(userConfig, groupConfig);

            // This point is reached only if updateIdentityStore returned without throwing.
            JSONObject result = AdminMacros.createOperationSuccessObject();
            int startInSeconds = 10;
            result.put(strings[8], startInSeconds);

            // HTML gets a redirect to a table path. For other formats the result, with the number
            // 10 under a table key, is rendered with the configPath view.
            if (baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(strings[7])).build();
            } else {
                jo.setObject(result);
            }

            return buildResponse(null, new URI(configPath), jo).build();

        } catch (Exception ex) {
            // Like updateSecurityConfig, every exception is reported as an error response.
            jo.setObject(ex);
            return buildErrorResponse(jo).build();
        }
    }

    /**
     * Gets a posted identity store JSON string ready for validation. Null or empty input goes
     * straight to sanitize, and a value whose JSON form matches table entry 13 becomes "".
     */
    private String prepareIdentityStoreConfig(String config) {
        if (config != null && !config.isEmpty()) {
            JSONObject json = new JSONObject(config);
            // The comparison uses the re-serialized JSON, not the raw text, so the whitespace in
            // the posted value does not matter.
            if (json.toString().equals(strings[13])) {
                return "";
            }
            // The value is taken out before sanitizing and put back afterwards so it is kept unchanged.
            if (json.getJSONObject(strings[15]).has(strings[11])) {
                String preserved = json.getJSONObject(strings[9]).getString(strings[12]);
                json.getJSONObject(strings[14]).remove(strings[10]);
                String sanitized = sanitize(json.toString());
                // The sanitized text is parsed again, so sanitize must return valid JSON here or
                // the JSONObject constructor throws into updateIdentityStore's catch.
                JSONObject sanitizedJson = new JSONObject(sanitized);
                sanitizedJson.getJSONObject(strings[16]).put(strings[17], preserved);
                return sanitizedJson.toString();
            }
        }
        // This is reached for null, empty and ordinary configs alike. Whatever sanitize returns is
        // what updateIdentityStore checks for null or empty.
        return sanitize(config);
    }

    // Loads the form for testing a member identity store configuration. This is used by the HTML client only.
    @Path("/testIdentityStore")
    @GET
    public Response getTestIdentityStore() throws URISyntaxException {
        // Backs the test form, using the same pattern as the other GET form handlers with its own
        // breadcrumb and the testIdentityStorePath view.
        JspObject jo = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            if (baseContext.getFormat() == Format.HTML) {
                SecurityConfig sc = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
                if (sc == null) {
                    sc = new SecurityConfig(null, null);
                }
                jo.setObject(sc);
            } else {
                jo.setObject(AdminMacros.postOnlyRequest());
            }

            jo.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[34] + strings[35], strings[36]);

            return buildResponse(null, new URI(testIdentityStorePath), jo).build();

        } catch (URISyntaxException e) {
            jo.setObject(e);
            return buildErrorResponse(jo).build();
        }
    }

    // Tests the member identity store configuration and returns the result
    // "userStoreConfig" property of JSON string: Contains properties of the member identity store.
    // "groupStoreConfig" property of JSON string: Contains properties of the group identity store.
    // Returns JSON object indicating whether or not the request was processed successfully.
    // If it is not successful, an error object is returned.
    @Path("/testIdentityStore")
    @POST
    public Response testIdentityStore(@FormParam("userStoreConfig") String userStoreConfig, @FormParam("groupStoreConfig") String groupStoreConfig) throws URISyntaxException, SiteCreationException {
        // Runs a connection test against the posted store configs without saving anything. The
        // result is shown on the test view.
        JspObject jo = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();

            // Unlike updateIdentityStore, both values are only sanitized, with no extra
            // preparation step.
            userStoreConfig = sanitize(userStoreConfig);
            groupStoreConfig = sanitize(groupStoreConfig);
            IdentityStoreConfig userConfig, groupConfig;
            userConfig = groupConfig = null;
            try {
                // A null or empty parameter leaves its config null here. There is no built-in
                // fallback as in the update path.
                if (null != userStoreConfig && userStoreConfig.length() > 0) {
                    userConfig = IdentityStoreConfig.fromJSONString(userStoreConfig);
                }
                if (null != groupStoreConfig && groupStoreConfig.length() > 0) {
                    groupConfig = IdentityStoreConfig.fromJSONString(groupStoreConfig);
                }
            } catch (Exception ex) {
                throw ex;
            }

            // Test the identity store configuration
            SiteManager.getInstance().getSiteSecurityManager().testIdentityStore(groupConfig, userConfig);

            // Reached only if testIdentityStore returned without throwing. A failed test ends in
            // the catch below.
            jo.setObject(AdminMacros.createOperationSuccessObject());

            // Both branches render the test view, but the HTML branch also adds breadcrumbs and
            // request attributes so the form can show the result.
            if (baseContext.getFormat() == Format.HTML) {
                buildResourceBreadcrumbs();
                jo.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[33] + strings[31], strings[27]);
                // Replaces the success object with the tested configs, so the HTML form is filled
                // again with what was just tested.
                jo.setObject(new SecurityConfig(userConfig, groupConfig));
                // Two request attributes are set from fixed table entries for the view to read.
                httpServletRequest.setAttribute(strings[30], strings[29]);
                httpServletRequest.setAttribute(strings[32], strings[28]);
                return buildResponse(null, new URI(testIdentityStorePath), jo).build();
            } else {
                return buildResponse(null, new URI(testIdentityStorePath), jo).build();
            }
        } catch (Exception ex) {
            jo.setObject(ex);
            return buildErrorResponse(jo).build();
        }
    }

    @Override
    public void buildResourceBreadcrumbs() {
        // Each entry is keyed by the servlet context path plus a table path. Every GET handler
        // calls this before adding its own breadcrumb.
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[23], strings[22]);
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[20], strings[21]);
    }

    /**
     * A table of 37 entries read by index throughout the class. It is assigned once, when the
     * static initializer reaches its last state.
     */
    private static final String[] strings;

    static {
        // t is filled one slot per pass, and ti is the slot the next finished entry goes into.
        String[] t = new String[37];
        int ti = 0;
        String ts = "";
        // tk is the state for the next store. Starting at -1 selects the default case first, so
        // slot 0 is filled before any numbered case.
        int tk = -1;
        // Each pass takes the text held in ts, transforms it into t2c, stores it, sets the next
        // slot and state, and starts again with continue.
        tk_0 : while (true) {
            char[] t2c = ts.toCharArray();
            int i = 0;
            boolean b = false;
            while (true) {
                // b is false on the first pass of the inner loop, so the character transform below
                // runs once before the switch stores the result.
                if (b) {
                    switch (tk) {
                        // Case n stores into slot n + 1, then sets ti to n + 2 and tk to n + 1.
                        // For example, case 0 fills slot 1 and moves to slot 2 and state 1.
                        case 0:
                            t[ti] = new String(t2c).intern();
                            ti = 2;
                            ts = "";
                            tk = 1;
                            continue tk_0;
                        case 1:
                            t[ti] = new String(t2c).intern();
                            ti = 3;
                            ts = "";
                            tk = 2;
                            continue tk_0;
                        case 2:
                            t[ti] = new String(t2c).intern();
                            ti = 4;
                            ts = "";
                            tk = 3;
                            continue tk_0;
                        case 3:
                            t[ti] = new String(t2c).intern();
                            ti = 5;
                            ts = "";
                            tk = 4;
                            continue tk_0;
                        case 4:
                            t[ti] = new String(t2c).intern();
                            ti = 6;
                            ts = "";
                            tk = 5;
                            continue tk_0;
                        case 5:
                            t[ti] = new String(t2c).intern();
                            ti = 7;
                            ts = "";
                            tk = 6;
                            continue tk_0;
                        case 6:
                            t[ti] = new String(t2c).intern();
                            ti = 8;
                            ts = "";
                            tk = 7;
                            continue tk_0;
                        case 7:
                            t[ti] = new String(t2c).intern();
                            ti = 9;
                            ts = "";
                            tk = 8;
                            continue tk_0;
                        case 8:
                            t[ti] = new String(t2c).intern();
                            ti = 10;
                            ts = "";
                            tk = 9;
                            continue tk_0;
                        case 9:
                            t[ti] = new String(t2c).intern();
                            ti = 11;
                            ts = "";
                            tk = 10;
                            continue tk_0;
                        case 10:
                            t[ti] = new String(t2c).intern();
                            ti = 12;
                            ts = "";
                            tk = 11;
                            continue tk_0;
                        case 11:
                            t[ti] = new String(t2c).intern();
                            ti = 13;
                            ts = "";
                            tk = 12;
                            continue tk_0;
                        case 12:
                            t[ti] = new String(t2c).intern();
                            ti = 14;
                            ts = "";
                            tk = 13;
                            continue tk_0;
                        case 13:
                            t[ti] = new String(t2c).intern();
                            ti = 15;
                            ts = "";
                            tk = 14;
                            continue tk_0;
                        case 14:
                            t[ti] = new String(t2c).intern();
                            ti = 16;
                            ts = "";
                            tk = 15;
                            continue tk_0;
                        case 15:
                            t[ti] = new String(t2c).intern();
                            ti = 17;
                            ts = "";
                            tk = 16;
                            continue tk_0;
                        case 16:
                            t[ti] = new String(t2c).intern();
                            ti = 18;
                            ts = "";
                            tk = 17;
                            continue tk_0;
                        case 17:
                            t[ti] = new String(t2c).intern();
                            ti = 19;
                            ts = "";
                            tk = 18;
                            continue tk_0;
                        case 18:
                            t[ti] = new String(t2c).intern();
                            ti = 20;
                            ts = "";
                            tk = 19;
                            continue tk_0;
                        case 19:
                            t[ti] = new String(t2c).intern();
                            ti = 21;
                            ts = "";
                            tk = 20;
                            continue tk_0;
                        case 20:
                            t[ti] = new String(t2c).intern();
                            ti = 22;
                            ts = "";
                            tk = 21;
                            continue tk_0;
                        case 21:
                            t[ti] = new String(t2c).intern();
                            ti = 23;
                            ts = "";
                            tk = 22;
                            continue tk_0;
                        case 22:
                            t[ti] = new String(t2c).intern();
                            ti = 24;
                            ts = "";
                            tk = 23;
                            continue tk_0;
                        case 23:
                            t[ti] = new String(t2c).intern();
                            ti = 25;
                            ts = "";
                            tk = 24;
                            continue tk_0;
                        case 24:
                            t[ti] = new String(t2c).intern();
                            ti = 26;
                            ts = "";
                            tk = 25;
                            continue tk_0;
                        case 25:
                            t[ti] = new String(t2c).intern();
                            ti = 27;
                            ts = "";
                            tk = 26;
                            continue tk_0;
                        case 26:
                            t[ti] = new String(t2c).intern();
                            ti = 28;
                            ts = "";
                            tk = 27;
                            continue tk_0;
                        case 27:
                            t[ti] = new String(t2c).intern();
                            ti = 29;
                            ts = "";
                            tk = 28;
                            continue tk_0;
                        case 28:
                            t[ti] = new String(t2c).intern();
                            ti = 30;
                            ts = "";
                            tk = 29;
                            continue tk_0;
                        case 29:
                            t[ti] = new String(t2c).intern();
                            ti = 31;
                            ts = "";
                            tk = 30;
                            continue tk_0;
                        case 30:
                            t[ti] = new String(t2c).intern();
                            ti = 32;
                            ts = "";
                            tk = 31;
                            continue tk_0;
                        case 31:
                            t[ti] = new String(t2c).intern();
                            ti = 33;
                            ts = "";
                            tk = 32;
                            continue tk_0;
                        case 32:
                            t[ti] = new String(t2c).intern();
                            ti = 34;
                            ts = "";
                            tk = 33;
                            continue tk_0;
                        case 33:
                            t[ti] = new String(t2c).intern();
                            ti = 35;
                            ts = "";
                            tk = 34;
                            continue tk_0;
                        case 34:
                            t[ti] = new String(t2c).intern();
                            ti = 36;
                            ts = "";
                            tk = 35;
                            continue tk_0;
                        // The last state fills slot 36 and publishes the finished array to
                        // strings. break ends the outer loop, so there is no further pass.
                        case 35:
                            t[ti] = new String(t2c).intern();
                            strings = t;
                            break tk_0;
                        // Runs only for the starting state -1. It fills slot 0 and hands over to
                        // case 0 for slot 1.
                        default:
                            t[ti] = new String(t2c).intern();
                            ti = 1;
                            ts = "";
                            tk = 0;
                            continue tk_0;
                    }
                }
                // XOR every character with the repeating five-value key; an empty entry is left as it is.
                if (t2c.length > 0) do t2c[i] ^= (((i % 5)) == 0) 
                    ? 17
                    : (((i % 5) == 1) 
                        ? 51
                        : (((i % 5) == 2)
                            ? 3
                            : (((i % 5) == 3)
                                ? 3
                                : 111)));
                while (++i < t2c.length);
                // Set after the transform, so the next pass of the inner loop reaches the switch,
                // which always leaves through continue or break.
                b = true;
            }
        }
    }
}
