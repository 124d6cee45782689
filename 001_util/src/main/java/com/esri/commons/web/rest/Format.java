package com.esri.commons.web.rest;

/** The response format a request asks for. */
public enum Format {
    HTML, JSON
}
