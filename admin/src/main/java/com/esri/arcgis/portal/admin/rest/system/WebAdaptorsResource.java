/*
 * Serves the admin REST endpoints for listing, registering, viewing, editing and unregistering web
 * adaptors, and for reading and replacing their shared configuration. Each handler takes the
 * request's JspObject from baseContext, sets one object on it (data, a success object, a post-only
 * marker or the caught exception), adds breadcrumbs, and hands it to buildResponse or
 * buildErrorResponse from the base class. Changes go through the system manager of the SiteManager
 * singleton. In HTML format, a successful change answers with a 303 redirect instead of a body.
 * Path fragments, labels, redirect targets and JSON keys all come from the static table that is
 * decoded at class load.
 */
package com.esri.arcgis.portal.admin.rest.system;

import org.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorInfos;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * REST end point <code>/system/webadaptors</code>.
 */
@Path("/system/webadaptors")
public class WebAdaptorsResource extends AdminBaseResource {
	/**
	 * These instance initializers read the static table. The static block fills that table during
	 * class initialization, before any instance exists, so the values are ready here. The seven
	 * fields are the URIs that the handlers below pass to buildResponse.
	 */
	private String rootUri = /*NOI18N*/strings[34];
	private String registerUri = /*NOI18N*/strings[33];
	private String webAdaptorUri = /*NOI18N*/strings[30];
	private String editUri = /*NOI18N*/strings[29];
	private String unregisterUri = /*NOI18N*/strings[32];
	private String configUri = /*NOI18N*/strings[31];
	private String updateConfigUri = /*NOI18N*/strings[28];

	/** XOR-encoded string table, decoded once when the class is loaded. */
	private static final String[] strings;

	static {
		// Holds 41 entries, indexed 0 to 40, and the handlers read indices across that whole range
		// (index 40 in getRoot). Entries are addressed only by position, so inserting or removing
		// one shifts every later index and changes the text each handler receives.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			""
		};
		// Sized from the encoded array so that each decoded entry keeps its index.
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			strings[index] = decode(encoded[index]);
		}
	}

	/**
	 * Reverses the XOR by applying the same XOR again. The key for each character is chosen by its
	 * position modulo 5, so the keys repeat every five characters. For example, position 7 gives 7
	 * % 5 = 2, which selects key 88. The result is interned, so equal entries share one instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 66;
					break;
				case 2:
					key = 88;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 53;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		return new String(chars).intern();
	}
	    
	    /**
	     * Lists every registered adaptor, wrapped in WebAdaptorInfos with a table entry as its
	     * second argument. Only URISyntaxException is caught here, so any other exception from the
	     * site check or the system manager propagates out of the method.
	     */
	    @GET
	    public Response getRoot() throws URISyntaxException {
	        final JspObject page = baseContext.getJspObject();
	        buildResourceBreadcrumbs();
	        try {
	            SiteManager.getInstance().assertSiteConfigured();
	            WebAdaptor[] adaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
	            page.setObject(new WebAdaptorInfos(Arrays.asList(adaptors), strings[40]));
	            return buildResponse(null, new URI(rootUri), page).build();
	        } catch (URISyntaxException e) {
	            page.setObject(e);
	            return buildErrorResponse(page).build();
	        }
	    }
	    	    
	    /**
	     * POST returns exactly what GET does.
	     */
	    @POST
	    public Response getRootForm() throws URISyntaxException {
	    	return getRoot();
	    }
	    
	    /**
	     * Only displays the registration form. In every format the page object is the post-only
	     * marker, and an empty entity tag is passed to buildResponse. One extra breadcrumb is
	     * built from the context path and two table entries.
	     */
	    @Path(/*NOI18N*/"/register")
	    @GET
	    public Response getRegisterWebAdaptor() throws URISyntaxException {
	        final JspObject page = baseContext.getJspObject();
	        buildResourceBreadcrumbs();
	        try {
	            SiteManager.getInstance().assertSiteConfigured();
	            page.setObject(AdminMacros.postOnlyRequest());
	            page.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[2] + strings[1], strings[3]);	            
	            return buildResponse(new EntityTag(/*NOI18N*/""), new URI(registerUri), page).build();
	        } catch (URISyntaxException e) {
	            page.setObject(e);
	            return buildErrorResponse(page).build();
	        }
	    }

	    /**
	     * Registers a new adaptor from form fields. Unlike the GET handlers, it adds no resource
	     * breadcrumbs. Any exception, including the ResourceNotFoundException thrown below,
	     * reaches the final catch and is rendered with buildErrorResponse.
	     */
	    @Path(/*NOI18N*/"/register")
	    @POST
	    public Response registerWebAdaptor(@FormParam(/*NOI18N*/"webAdaptorURL") String url,
	                                                   @FormParam(/*NOI18N*/"machineName") String machineName,
	                                                   @FormParam(/*NOI18N*/"machineIP") String machineIP,
	                                                   @FormParam(/*NOI18N*/"description") String desc,
	                                                   @FormParam(/*NOI18N*/"httpPort") int httpPort,
	                                                   @FormParam(/*NOI18N*/"httpsPort") int httpsPort
	                                                   ) throws URISyntaxException, SiteCreationException {
	        final JspObject page = baseContext.getJspObject();
	        try {
	            SiteManager.getInstance().assertSiteConfigured();
	            // The four text fields pass through sanitize before the adaptor is built. The two
	            // ports are bound as ints by the framework.
	            url = sanitize(url);
	            machineName = sanitize(machineName);
	            machineIP = sanitize(machineIP);
	            desc = sanitize(desc);
	            
	            final WebAdaptor wa = new WebAdaptor(url, machineName, machineIP);
	            wa.setHttpPort(httpPort);
	            wa.setHttpsPort(httpsPort);
	            wa.setDescription(desc);

	            // Registration happens before any response is chosen, and nothing below undoes it
	            // when a later step fails.
	            SiteManager.getInstance().getSystemManager().registerWebAdaptor(wa, true);

	            page.setObject(AdminMacros.createOperationSuccessObject());
	            // HTML clients get a 303 See Other redirect to a table URI and never see the
	            // success object.
	            if(baseContext.getFormat() == Format.HTML) {
	                return Response.seeOther(new URI(strings[18])/* redirect */).build();
	            }
	            
	            // For other formats, the response is enriched only when the request URL parses and
	            // its protocol matches a table entry, compared ignoring case.
	            StringBuffer requestURL = httpServletRequest.getRequestURL();
	            if (requestURL != null && requestURL.length() > 0) {
	                try {
	                URL parsedRequestURL = new URL(requestURL.toString());
	                if(parsedRequestURL.getProtocol().equalsIgnoreCase(strings[21])){	                    
	                    WebAdaptorConfig config = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
	                // When a config exists, the success object is replaced by one that also
	                // carries the config's shared key, the new adaptor's id and its full JSON.
	                // Without a config, ResourceNotFoundException goes to the outer catch.
	                if(config != null) {
	                    JSONObject obj = AdminMacros.createOperationSuccessObject();
	                    obj.put(strings[19], config.getSharedKey());
	                    obj.put(strings[20], wa.getId());
	                    obj.put(strings[17], wa.toJSON());
	                    
	                    page.setObject(obj);	    	            
	    	            return buildResponse(null, new URI(rootUri), page).build();
	                } else {
	                    throw new ResourceNotFoundException();
	                }
	                }
	                } catch (MalformedURLException ignored) {
	                    // a request URL that cannot be parsed falls back to the plain success response
	                }
	            }
	    	    // Reached when the request URL is null, empty or unparseable, or uses another
	    	    // protocol; the plain success object set above is returned.
	    	    return buildResponse(null, new URI(rootUri), page).build();
	            	                       
	        } catch (Exception e) {
	            page.setObject(e);
	            return buildErrorResponse(page).build();
	        }
	    }

	    /**
	     * Returns the stored adaptor config. A null config becomes ResourceNotFoundException,
	     * which the catch turns into an error response, the same as a failed site check.
	     */
	    @Path(/*NOI18N*/"/config")
	    @GET
	    public Response getWebAdaptorConfig() throws URISyntaxException {
	        final JspObject page = baseContext.getJspObject();
	        buildResourceBreadcrumbs();
	        try {
	            SiteManager.getInstance().assertSiteConfigured();
	            WebAdaptorConfig config = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
	            if(config != null) {	                
	                page.setObject(config);	                
	                page.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[27], strings[26]);		            
		            return buildResponse(null, new URI(configUri), page).build();
	        	}
	            else {		                		                
	                throw new ResourceNotFoundException();		                
	            }
	        } catch (Exception e) {
	            page.setObject(e);
	            return buildErrorResponse(page).build();
	        }
	    }
	    
	    
	    /**
	     * Shows one adaptor by its path id. In JSON format, any failure (a missing adaptor or a
	     * failed site check) is answered through buildResponse with an error object carrying the
	     * exception message and code 404. Other formats use buildErrorResponse with the exception
	     * itself.
	     */
	    @Path(/*NOI18N*/"/{id}")
	    @GET
	    public Response webAdaptor(@PathParam(/*NOI18N*/"id") String id) throws URISyntaxException {	    	
	        final JspObject page = baseContext.getJspObject();
	        buildResourceBreadcrumbs();
	        try {
	            SiteManager.getInstance().assertSiteConfigured();
	            WebAdaptor wa = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
	            if(wa != null)
	            {
	                page.setObject(wa);
	    	        // The id serves as both the end of the link and its label.
	    	        page.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[0] + id, id);
		            return buildResponse(null, new URI(webAdaptorUri), page).build();
	        	}
	            else {		                		                
	                throw new ResourceNotFoundException();		                
	            }
	        } catch (Exception e) {	        	
	        	if (baseContext.getFormat() == Format.JSON) {	        		
	        		page.setObject(AdminMacros.createJSONErrorObject(e.getMessage(), 404, null));	        		
		            return buildResponse(null, new URI(webAdaptorUri), page).build();
	           }
	           page.setObject(e);
	           return buildErrorResponse(page).build();
	        }
	    }
	    
	    /**
	     * POST on an adaptor id returns the same result as GET.
	     */
	    @Path(/*NOI18N*/"/{id}")
	    @POST
	    public Response getWebAdaptor(@PathParam(/*NOI18N*/"id") String id) throws URISyntaxException {
	    	return webAdaptor(id);
	    }
	    
	    /**
	     * In HTML format the current config becomes the page object, set as it is even when null.
	     * Other formats get the post-only marker. Two breadcrumbs are added, for the config level
	     * and the update level.
	     */
	    @Path(/*NOI18N*/"/config/update")
	    @GET
	    public Response getUpdateConfig() throws URISyntaxException {
	        final JspObject page = baseContext.getJspObject();
	        buildResourceBreadcrumbs();
	        try {	            
	            if (baseContext.getFormat() == Format.HTML) {
	                WebAdaptorConfig config = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
	                page.setObject(config);
	            }
	            else{
	            	page.setObject(AdminMacros.postOnlyRequest());	            	
	            }
	            page.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[15], strings[12]);
	            page.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[16] + strings[14], strings[13]);
	            return buildResponse(null, new URI(updateConfigUri), page).build();
	        } catch (Exception e) {
	            page.setObject(e);
	            return buildErrorResponse(page).build();
	        }
	    }
	    /**
	     * Replaces the config with one parsed from the sanitized JSON form field. A parse error or
	     * a failed update lands in the catch, and no success object is returned. HTML gets a
	     * redirect; other formats get the success object, built against configUri.
	     */
	    @Path(/*NOI18N*/"/config/update")
	    @POST
	    public Response updateConfig(@FormParam(/*NOI18N*/"webAdaptorsConfig") String webAdaptorsConfig) throws URISyntaxException {
	        final JspObject page = baseContext.getJspObject();
	        buildResourceBreadcrumbs();
	        try {
	        	webAdaptorsConfig = sanitize(webAdaptorsConfig);
	        	WebAdaptorConfig config = WebAdaptorConfig.fromJSONString(webAdaptorsConfig);
	        	SiteManager.getInstance().getSystemManager().updateWebAdaptorConfig(config); 	            
	            page.setObject(AdminMacros.createOperationSuccessObject());	            
	            if(baseContext.getFormat() == Format.HTML) {	                
	                return Response.seeOther(new URI(strings[37])/* redirect */).build();
	            }
	            return buildResponse(null, new URI(configUri), page).build();
	        } catch (Exception e) {
	            page.setObject(e);
	            return buildErrorResponse(page).build();
	        }
	    }
	    
	    /**
	     * In HTML format the adaptor must exist, or ResourceNotFoundException produces an error
	     * page. Other formats get the post-only marker without any lookup, so an unknown id still
	     * gets a normal answer.
	     */
	    @Path(/*NOI18N*/"/{id}/edit")
	    @GET
	    public Response getEditWebAdaptor(@PathParam(/*NOI18N*/"id") String id) throws URISyntaxException {
	        final JspObject page = baseContext.getJspObject();
	        buildResourceBreadcrumbs();
	        try {
	        	if (baseContext.getFormat() == Format.HTML) {
	        		WebAdaptor wa = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
	        		if(wa != null)
		            {
		                page.setObject(wa);
		                
		                page.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[7] + id, id);
		                // Adds a second crumb for the edit page, whose path places the id between
		                // two table entries.
		                page.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[5]+ id + /*NOI18N*/"" + strings[6], strings[4]);
			    	}
		            else {		                		                
		                throw new ResourceNotFoundException();		                
		            }
	        	}
	        	else 
	               page.setObject(AdminMacros.postOnlyRequest());               
	            return buildResponse(new EntityTag(/*NOI18N*/""), new URI(editUri), page).build();
	        } catch (Exception e) {
	            page.setObject(e);
	            return buildErrorResponse(page).build();
	        }
	    }

	    /**
	     * Every field of the adaptor is taken from the path id and the form. None is carried over
	     * from the stored adaptor before the result is passed to editWebAdaptor.
	     */
	    @Path(/*NOI18N*/"/{id}/edit")
	    @POST
	    public Response editWebAdaptor(@PathParam(/*NOI18N*/"id") String id,
                @FormParam(/*NOI18N*/"machineName") String machineName,
                @FormParam(/*NOI18N*/"machineIP") String machineIP,
                @FormParam(/*NOI18N*/"description") String desc,
                @FormParam(/*NOI18N*/"URL") String url,
                @FormParam(/*NOI18N*/"httpPort") int httpPort,
                @FormParam(/*NOI18N*/"httpsPort") int httpsPort
                ) throws URISyntaxException {
	        final JspObject page = baseContext.getJspObject();
	        try {
	            SiteManager.getInstance().assertSiteConfigured();	 
	            machineName = sanitize(machineName);
	            machineIP = sanitize(machineIP);
	            desc = sanitize(desc);
	            url = sanitize(url);
	            // The argument order differs from the form order: id, machine name, IP,
	            // description, URL, then the two ports. Swapping description and URL would still
	            // compile but store each value in the other's place.
	            final WebAdaptor wa = new WebAdaptor(id, machineName, machineIP, desc, url, httpPort, httpsPort);
	            	           
	            SiteManager.getInstance().getSystemManager().editWebAdaptor(wa, true);

	            JSONObject obj = AdminMacros.createOperationSuccessObject();	        		
	        	// The success object carries an extra integer entry under a table key: 15 here,
	        	// and 10 after unregistering.
	        	obj.put(strings[36], 15);
	            page.setObject(obj);

	            if(baseContext.getFormat() == Format.HTML) {
	                return Response.seeOther(new URI(strings[35])/* redirect */).build();
	            }
	            return buildResponse(null, new URI(rootUri), page).build();
	        } catch (Exception e) {	        	
	           page.setObject(e);	           
	           return buildErrorResponse(page).build();	        	
	        }
	    }
	    
	    /**
	     * Unlike the edit form, this handler looks up the adaptor in every format. An unknown id
	     * therefore always ends in buildErrorResponse.
	     */
	    @Path(/*NOI18N*/"/{id}/unregister")
	    @GET
	    public Response getUnregisterWebAdaptor(@PathParam(/*NOI18N*/"id") String id) throws URISyntaxException {
	        final JspObject page = baseContext.getJspObject();
	        buildResourceBreadcrumbs();
	        try {	            
	        	page.setObject(AdminMacros.postOnlyRequest());	        	
        		WebAdaptor wa = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
        		if(wa != null) {
	                page.setObject(wa);
	                
	                page.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[9] + id, id);	                
	                // Second crumb for the unregister page, its path placing the id between two
	                // table entries.
	                page.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[11] + id + /*NOI18N*/"" + strings[10], strings[8]);
		        }
	            else {		                		                
	                throw new ResourceNotFoundException();		                
	            }	            
	            return buildResponse(new EntityTag(/*NOI18N*/""), new URI(unregisterUri), page).build();
	        } catch (Exception e) {
	            page.setObject(e);
	            return buildErrorResponse(page).build();
	        }
	    }

	    /**
	     * Removes the adaptor by id after the site check. The result is a redirect for HTML;
	     * otherwise it is a success object with an extra integer entry, built against rootUri.
	     * Failures from the system manager become an error response.
	     */
	    @Path(/*NOI18N*/"/{id}/unregister")
	    @POST
	    public Response unregisterWebAdaptor(@PathParam(/*NOI18N*/"id") String id) throws URISyntaxException {
	        final JspObject page = baseContext.getJspObject();
	        try {
	            SiteManager.getInstance().assertSiteConfigured();

	            SiteManager.getInstance().getSystemManager().unregisterWebAdaptor(id);
	        	
	            JSONObject obj = AdminMacros.createOperationSuccessObject();	        		
	        	obj.put(strings[39], 10);
	            page.setObject(obj);
	            	            	           
	            if(baseContext.getFormat() == Format.HTML) {
	                return Response.seeOther(new URI(strings[38])/* redirect */).build();
	            }
	            return buildResponse(null, new URI(rootUri), page).build();
	        } catch (Exception e) {	        	
	           page.setObject(e);	           
	           return buildErrorResponse(page).build();	        	
	        }
	    }
	    	   

    /**
     * Adds two crumbs, each a context-path link with a table label. The GET handlers and
     * updateConfig call this before adding their own crumbs. The register, edit and unregister
     * POST handlers do not call it.
     */
    @Override
    public void buildResourceBreadcrumbs() {
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[23], strings[25]);
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[22], strings[24]);
    }
}
