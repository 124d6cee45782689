/*
 * Unchecked, with a fixed message; AdminBaseResource maps it to 404 before any other rule.
 */
package com.esri.arcgis.portal.admin.rest;

/** The requested resource does not exist (HTTP 404). */
public class ResourceNotFoundException extends RuntimeException {

    public ResourceNotFoundException() {
        super("The requested resource was not found.");
    }
}
