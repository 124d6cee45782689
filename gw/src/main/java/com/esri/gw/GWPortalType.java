/*
 * On-premises is the only portal type listed.
 */
package com.esri.gw;

public enum GWPortalType {
    ONPREMISES
}
