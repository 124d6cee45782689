/*
 * Serves the admin REST endpoints for server directories: listing every registered directory,
 * showing the register form, registering a new one, and showing and editing one directory by name.
 * Each handler fills the JSP object from the base context with its result, or with the caught
 * exception, then renders it through buildResponse against a URI template held in an instance
 * field, or through buildErrorResponse. Most handlers first call assertSiteConfigured, so they
 * work only on a configured site. Paths, breadcrumb keys and labels come from a string table that
 * a static initializer fills before any instance field reads it.
 */
package com.esri.arcgis.portal.admin.rest.system;

import org.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryInfos;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * <p>
 * The REST resource class for server directories
 * </p>
 */
@Path("/system/directories")
public class ServerDirectoriesResource extends AdminBaseResource {

  // Resource uris
  private String rootUri = strings[6];
  private String registerUri = strings[7];
  private String directoryUri = strings[5];
  private String editUri = strings[4];

  /**
   * Filled once when the class is initialized, so it is ready before the instance field
   * initializers above index into it, even though it is declared after them.
   */
  private static final String[] strings;

  // decode the obfuscated string table
  static {
    // Each entry goes through decode and is stored at the same index; every index used elsewhere,
    // up to 20, must stay within this array's length.
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strings[i] = decode(encoded[i]);
    }
  }

  /**
   * Applies a per-character XOR whose key depends on the position modulo 5, so the key pattern
   * repeats every five characters; for example, position 7 gives 7 % 5 = 2 and uses the third key.
   * The result is interned, so equal entries share one String instance.
   */
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 104;
          break;
        case 1:
          key = 38;
          break;
        case 2:
          key = 59;
          break;
        case 3:
          key = 35;
          break;
        default:
          key = 104;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @GET
  public Response getRoot() throws URISyntaxException {
    // build the response
    JspObject data = this.baseContext.getJspObject();
    // Adds the two base breadcrumbs before any entry specific to this page.
    this.buildResourceBreadcrumbs();
    try {
      // Throws if the site is not set up; only URISyntaxException is caught here, so this failure
      // propagates out of the method instead of becoming an error response.
      SiteManager.getInstance().assertSiteConfigured();

      // Send function result as a response
      ServerDirectory[] directories = SiteManager.getInstance().getSystemManager().getAllServerDirectories();
      // Arrays.asList gives a fixed-size list view over the returned array, passed along with a
      // string-table entry.
      ServerDirectoryInfos serverDirectories = new ServerDirectoryInfos(Arrays.asList(directories), strings[3]);
      data.setObject(serverDirectories);
      return this.buildResponse(null, new URI(this.rootUri), data).build();
    } catch (URISyntaxException e) {
      data.setObject(e);
      return this.buildErrorResponse(data).build();
    }
  }

  @Path("/register")
  @GET
  public Response getRegisterDirectory() throws URISyntaxException {
    JspObject data = this.baseContext.getJspObject();
    this.buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      data.setObject(AdminMacros.postOnlyRequest());
      // Adds a third breadcrumb for the register page on top of the two base ones.
      data.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[12] + strings[14], strings[13]);
      // A fixed entity tag is sent for this form page, while the data responses pass null.
      return this.buildResponse(new EntityTag(""), new URI(this.registerUri), data).build();
    } catch (URISyntaxException e) {
      data.setObject(e);
      return this.buildErrorResponse(data).build();
    }
  }

  @Path("/register")
  @POST
  public Response registerDirectory(@FormParam("name") String name, @FormParam("physicalPath") String directoryPath,
          @FormParam("directoryType") String directoryType, @FormParam("description") String description) throws URISyntaxException, SiteCreationException {
    // build the response
    JSONObject jsonObj;
    JspObject data = this.baseContext.getJspObject();
    try {
      // Verify site
      SiteManager.getInstance().assertSiteConfigured();
      name = this.sanitize(name);
      directoryPath = this.sanitize(directoryPath);
      directoryType = this.sanitize(directoryType);
      description = this.sanitize(description);
      // valueOf needs the sanitized type to match a ServerDirectoryType constant name exactly; an
      // unknown name throws IllegalArgumentException and null throws NullPointerException, and the
      // catch below turns both into an error response.
      ServerDirectory directory = new ServerDirectory(name, directoryPath, ServerDirectoryType.valueOf(directoryType));
      directory.setDescription(description);
      // Registration comes before the server stop, so the stop is requested only after
      // registration succeeds.
      SiteManager.getInstance().getSystemManager().registerServerDirectory(directory);

      // stop the server asynchronously
      TomcatController controller = new TomcatController();
      // Requests a stop with 10000L as its argument and returns without waiting, so this response
      // can still be built and sent.
      controller.stopServerAsynchronously(10000L);

      // send the function result as JSON inside the JSP
      jsonObj = AdminMacros.createOperationSuccessObject();
      // The success object carries the number 10 under a string-table key, next to the stop
      // scheduled above.
      jsonObj.put(strings[16], 10);
      data.setObject(jsonObj);

      // if HTML return redirect, otherwise return basic acknowledgement
      if (this.baseContext.getFormat() == Format.HTML) {
        // HTML clients get a 303 See Other redirect, so reloading the page does not post the form
        // again.
        return Response.seeOther(new URI(strings[15])).build();
      }
      return this.buildResponse(null, new URI(this.rootUri), data).build();
    } catch (Exception e) {
      data.setObject(e);
      return this.buildErrorResponse(data).build();
    }
  }

  @Path("/{name}")
  @GET
  public Response getDirectory(@PathParam("name") String name) throws URISyntaxException {
    // build the response
    JspObject data = this.baseContext.getJspObject();
    this.buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      ServerDirectory directory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);

      // no resource found 404
      if (directory == null) {
        // Thrown inside the try, so the catch below passes it to buildErrorResponse like any other
        // failure.
        throw new ResourceNotFoundException();
      }
      // set function result in JSP object and send response
      data.setObject(directory);
      // The breadcrumb key joins the context path, a string-table prefix and the raw path name;
      // the name also serves as the label.
      data.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[2] + name, name);
      return this.buildResponse(null, new URI(this.directoryUri), data).build();
    } catch (Exception e) {
      data.setObject(e);
      return this.buildErrorResponse(data).build();
    }
  }

  @Path("/{name}/edit")
  @GET
  public Response getEditDirectory(@PathParam("name") String name) throws URISyntaxException {
    // build the response
    JspObject data = this.baseContext.getJspObject();
    this.buildResourceBreadcrumbs();
    try {
      data.setObject(AdminMacros.postOnlyRequest());
      // Unlike the other handlers, this lookup runs without calling assertSiteConfigured first.
      ServerDirectory directory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);

      // no resource found 404
      if (directory == null) {
        throw new ResourceNotFoundException();
      }
      // set function result in JSP object and send response
      data.setObject(directory);
      data.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[17] + name, name);
      // Appends the edit-page crumb after the directory crumb; its key wraps the name between two
      // string-table pieces.
      data.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[20] + name + "" + strings[19], strings[18]);
      return this.buildResponse(new EntityTag(""), new URI(this.editUri), data).build();
    } catch (Exception e) {
      data.setObject(e);
      return this.buildErrorResponse(data).build();
    }
  }

  @Path("/{name}/edit")
  @POST
  public Response editDirectory(@PathParam("name") String name, @FormParam("physicalPath") String directoryPath, @FormParam("description") String description) throws URISyntaxException {
    // build the response
    JSONObject jsonObj;
    JspObject data = this.baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      directoryPath = this.sanitize(directoryPath);
      description = this.sanitize(description);
      // The lookup uses the path name as received, while the form values above were sanitized.
      ServerDirectory directory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
      // no resource found 404
      if (directory == null) {
        throw new ResourceNotFoundException();
      }
      // overwrite the old values
      directory.setDirectoryPath(directoryPath);
      if (description != null && !description.isEmpty()) {
        directory.setDescription(description);
      }
      // The changes are made on the fetched object and then handed back through editDirectory.
      SiteManager.getInstance().getSystemManager().editDirectory(directory);
      jsonObj = AdminMacros.createOperationSuccessObject();
      jsonObj.put(strings[1], 10);
      data.setObject(jsonObj);
      if (this.baseContext.getFormat() == Format.HTML) {
        return Response.seeOther(new URI(strings[0])).build();
      }
      return this.buildResponse(null, new URI(this.rootUri), data).build();
    } catch (Exception e) {
      data.setObject(e);
      return this.buildErrorResponse(data).build();
    }
  }

  // build breadcrumbs
  @Override
  public void buildResourceBreadcrumbs() {
    // Called first by each of the four GET handlers, which then add their own entries to the same
    // breadcrumbs on the shared JSP object.
    this.baseContext.getJspObject().getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[8], strings[9]);
    this.baseContext.getJspObject().getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[11], strings[10]);
  }
}
