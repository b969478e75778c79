/*
 * Loads one file from the app's assets fully into a byte array when constructed and exposes it
 * through getBuffer.
 */
package com.gartevan.stc8usartisp.services;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class LocalHex {
    private final byte[] buffer;

    public byte[] getBuffer() {
        return buffer;
    }

    public LocalHex(Activity activity, String fileName) {
        AssetManager assetManager = activity.getAssets();
        try {
            InputStream ips = assetManager.open(fileName);
            // The array length is taken from available(), and a single read fills it.
            buffer = new byte[ips.available()];
            ips.read(buffer);
            ips.close();
        } catch (IOException e) {
            // Any IOException, such as a missing asset, is rethrown unchecked, so the constructor
            // declares no throws clause.
            throw new RuntimeException(e);
        }
    }
}
