package com.esri.arcgis.discovery.logging;

/** A log record's code: gives the record's message text. */
public interface LogCode {
    String message();
}
