/*
 * Serves GET requests on /system/content with a JSON object holding one array under the key
 * texts[0], whose only element is texts[2]. The handler first registers two breadcrumb entries on
 * the JspObject taken from the base context. It then places the JSON on a JspObject from that
 * context and hands it, with an entity tag and a URI built from texts[1], to the base class's
 * response builder. Every key, label and path comes from the static texts table filled when the
 * class loads.
 */
package com.esri.arcgis.portal.admin.rest.system.content;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Resource to represent the System Content
 */
@Path("/system/content")
public class ContentResource extends AdminBaseResource {

    @GET
    public Response getRoot() throws URISyntaxException {
        // Breadcrumbs are added before the JSON is attached and the response is built.
        buildResourceBreadcrumbs();
        String resURL = texts[1];
        EntityTag eTag = new EntityTag("");
        JSONObject obj = new JSONObject();

        JSONArray cachetypes = new JSONArray();
        cachetypes.put(texts[2]);
        obj.put(texts[0], cachetypes);

        JspObject jspObj = baseContext.getJspObject();
        jspObj.setObject(obj);
        // new URI throws URISyntaxException, which getRoot declares, when texts[1] is not a valid
        // URI.
        return buildResponse(eTag, new URI(resURL), jspObj).build();
    }

    @Override
    public void buildResourceBreadcrumbs() {
        // Each key is the servlet context path followed by a path from texts, mapped to a label
        // from texts.
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + texts[5], texts[4]);
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + texts[3], texts[6]);
    }

private static final String[] texts;
private static final String label;

static 
{
  label = "";
  String[] arrayOfString = new String[7];
  arrayOfString[1] = "";arrayOfString[0] = "";arrayOfString[2] = "";arrayOfString[3] = "";
  arrayOfString[5] = "";arrayOfString[6] = "";arrayOfString[4] = "";

  texts = arrayOfString;
}
 }
