/*
 * Shows toasts through one shared instance that cancels the previous toast before showing a new
 * one. Rapid messages therefore replace each other instead of queueing.
 */
package com.gartevan.stc8usartisp.managers;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {
    /**
     * The most recently shown toast, kept only so that the next call can cancel it.
     */
    private Toast currentToast;

    private static ToastManager instance;

    private ToastManager() {
    }

    public static synchronized ToastManager getInstance() {
        if (instance == null) {
            instance = new ToastManager();
        }
        return instance;
    }

    private void showToast(Context context, String message, int duration) {
        if (currentToast != null) {
            currentToast.cancel();  // 取消之前的Toast
        }
        // 创建新的Toast
        currentToast = Toast.makeText(context, message, duration);
        currentToast.show();  // 显示Toast
    }

    public void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public void showLongToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }
}
