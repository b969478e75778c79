/*
 * Wraps a list of HexFile items; the list is null until set.
 */
package com.gartevan.stc8usartisp.models;

import java.util.List;

public class HexFileListResponse {
    private List<HexFile> items;

    public List<HexFile> getItems() {
        return items;
    }

    public void setItems(List<HexFile> items) {
        this.items = items;
    }
}
