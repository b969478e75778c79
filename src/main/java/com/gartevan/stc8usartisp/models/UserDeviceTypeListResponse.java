/*
 * Wraps a list of device-type items; Java serialization of it succeeds only if the list and its
 * elements are serializable.
 */
package com.gartevan.stc8usartisp.models;

import java.io.Serializable;
import java.util.List;

public class UserDeviceTypeListResponse implements Serializable {
    private List<UserDeviceTypeListItem> items;

    public List<UserDeviceTypeListItem> getItems() {
        return items;
    }

    public void setItems(List<UserDeviceTypeListItem> items) {
        this.items = items;
    }
}
