/*
 * Keeps how the app was started, as three static strings, until the next start event reads them.
 * Each setter replaces the value, so the last write before that read wins, and every getter gives
 * null until its setter has been called.
 */
package com.velberia.support.stat.config;

/**
 * How the app was started (component type, start class, referrer), kept for the next start event.
 */
public class OnetimeCache {
    private static String componentType;
    private static String startClass;
    private static String referrer;

    private OnetimeCache() {
    }

    public static String getComponentType() {
        return componentType;
    }

    public static void setComponentType(String type) {
        componentType = type;
    }

    public static String getStartClass() {
        return startClass;
    }

    public static void setStartClass(String clsName) {
        startClass = clsName;
    }

    public static String getReferrer() {
        return referrer;
    }

    public static void setReferrer(String value) {
        referrer = value;
    }
}
