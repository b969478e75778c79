package com.gartevan.stc8usartisp.models;

import java.io.Serializable;

/**
 * One device type of the signed-in user. An id of -1 marks a tip row, not a real type.
 */
public class UserDeviceTypeListItem implements Serializable {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
