package com.esri.arcgis.discovery.logging;

public interface LogCode {
    String message();
}
