package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;

import java.text.MessageFormat;

public enum CommonLogCode implements LogCode {
    NO_CODE("{0}");

    private final String msg;

    CommonLogCode(String msg) {
        this.msg = msg;
    }

    public String message() {
        return msg;
    }

    public LogCode params(Object... args) {
        return () -> MessageFormat.format(msg, args);
    }
}
