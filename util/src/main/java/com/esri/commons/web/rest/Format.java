/*
 * Enumerates two response formats, HTML and JSON, as a closed set of constants.
 */
package com.esri.commons.web.rest;

public enum Format {
    HTML, JSON
}
