package com.gartevan.stc8usartisp.models;

import java.util.Date;
import java.util.List;

/**
 * One firmware version of a device type as the server lists it. releaseDate is read with
 * ApiResult's date formats.
 */
public class HexFile {
    private int id;
    private String version;
    private Date releaseDate;
    private List<String> releaseNotes;
    private int deviceTypeId;

    public int getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public List<String> getReleaseNotes() {
        return releaseNotes;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }
}
