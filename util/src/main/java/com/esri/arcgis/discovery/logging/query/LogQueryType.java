package com.esri.arcgis.discovery.logging.query;

public enum LogQueryType {
    PORTAL
}
