/*
 * Three values that are exposed only through getters; there are no setters, so nothing in the
 * shown code changes them after the fields are filled.
 */
package com.jalvetix.downloaderforvk.model;

/**
 * The reply of the update check: the newest version, the lowest version that may still run, and
 * where the new package is.
 */
public class AppVersion {

    private double version;
    private double lastAllow;
    private String urlForUpdate;

    public double getVersion() {
        return version;
    }

    public double getLastAllow() {
        return lastAllow;
    }

    public String getUrlForUpdate() {
        return urlForUpdate;
    }
}
