package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;

public enum CommonLogCode implements LogCode {
    NO_CODE("{0}");

    private final String msg;

    CommonLogCode(String msg) {
        this.msg = msg;
    }

    public String message() {
        return msg;
    }
}
