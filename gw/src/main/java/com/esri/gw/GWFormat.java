/*
 * json is the only format; GWRequest falls back to it when f is empty.
 */
package com.esri.gw;

/** Response formats a gateway request can ask for with its "f" parameter. */
public enum GWFormat {
    json
}
