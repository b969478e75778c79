/*
 * Holds one version-check result: a new-device flag, the old and current hex ID and version
 * string, and release notes. Each field has a plain getter and setter and no validation. The int
 * fields default to 0 and the strings to null until set.
 */
package com.gartevan.stc8usartisp.models;

public class DeviceVersionResponse {
    /**
     * The accessors are named isNewDevice and setNewDevice, while the field itself keeps the is
     * prefix.
     */
    private boolean isNewDevice;
    private int oldHexId;
    private String oldHexVersion;
    private int nowHexId;
    private String nowHexVersion;
    private String releaseNotes;

    public boolean isNewDevice() {
        return isNewDevice;
    }

    public void setNewDevice(boolean newDevice) {
        isNewDevice = newDevice;
    }

    public int getOldHexId() {
        return oldHexId;
    }

    public void setOldHexId(int oldHexId) {
        this.oldHexId = oldHexId;
    }

    public String getOldHexVersion() {
        return oldHexVersion;
    }

    public void setOldHexVersion(String oldHexVersion) {
        this.oldHexVersion = oldHexVersion;
    }

    public int getNowHexId() {
        return nowHexId;
    }

    public void setNowHexId(int nowHexId) {
        this.nowHexId = nowHexId;
    }

    public String getNowHexVersion() {
        return nowHexVersion;
    }

    public void setNowHexVersion(String nowHexVersion) {
        this.nowHexVersion = nowHexVersion;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }
}
