/*
 * A mutable holder that a resource fills and its view reads. Both maps are created once and
 * returned live, so callers add entries through the getters.
 */
package com.esri.commons.web.rest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** What a resource hands to its view: the object to render, its breadcrumbs (in order) and named resources. */
public class JspObject {

    private Object object;
    /**
     * LinkedHashMap iterates breadcrumbs in insertion order; resources use a HashMap, whose order
     * is unspecified.
     */
    private final Map<String, String> breadcrumbs = new LinkedHashMap<>();
    private final Map<String, String> resources = new HashMap<>();

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public Map<String, String> getBreadcrumbs() {
        return breadcrumbs;
    }

    public Map<String, String> getResources() {
        return resources;
    }
}
