package com.esri.arcgis.discovery.logging;

/** The name of the user whose request the current thread serves. */
public class UserContext {
    private static final ThreadLocal<String> userName = new ThreadLocal<>();

    public static void setUserName(String name) {
        userName.set(name);
    }
}
