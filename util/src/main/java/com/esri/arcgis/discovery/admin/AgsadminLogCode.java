package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

import java.text.MessageFormat;

public enum AgsadminLogCode implements LogCode {
    DC_LIB_LOAD_ERROR("Failed to load the domain controller library."),
    DC_LOOKUP_FAILED("Failed to look up the domain controller."),
    DC_ATTR_LOOKUP_FAIL("Failed to look up the attribute {0} on the domain controller.");

    private final String msg;

    AgsadminLogCode(String msg) {
        this.msg = msg;
    }

    public String message() {
        return msg;
    }

    public LogCode params(Object... args) {
        return () -> MessageFormat.format(msg, args);
    }
}
