package com.gartevan.stc8usartisp.models;

import java.util.List;

/**
 * The signed-in user as the login answer carries it. Gson maps the JSON keys by field name.
 */
public class User {
    private String token;
    private String userName;
    private int userId;
    private boolean toDeviceSelectionPage;
    private List<Integer> deviceTypeIds;
    private boolean showLogo;

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isToDeviceSelectionPage() {
        return toDeviceSelectionPage;
    }

    public List<Integer> getDeviceTypeIds() {
        return deviceTypeIds;
    }

    public boolean isShowLogo() {
        return showLogo;
    }
}
