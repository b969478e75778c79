package com.gartevan.stc8usartisp.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.gartevan.stc8usartisp.models.User;

import java.util.UUID;

/**
 * The session of the running app: the token and the current user live in memory, while the
 * remembered account and this phone's id are kept in shared preferences across restarts.
 */
public class SessionManager {
    private static final String PREFS_NAME = "session";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_DEVICE_ID = "device_id";

    private static String token = "";
    private static User currentUser;

    public static void saveToken(String newToken) {
        token = newToken;
    }

    public static String getSavedToken() {
        return token;
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static boolean isAuthenticated() {
        return !TextUtils.isEmpty(token) && currentUser != null;
    }

    public static void saveUser(Context context, String userName, String password) {
        prefs(context).edit()
                .putString(KEY_USER_NAME, userName)
                .putString(KEY_PASSWORD, password)
                .apply();
    }

    /**
     * Index 0 is the user name and index 1 the password, both "" when nothing is saved.
     */
    public static String[] getSavedUser(Context context) {
        SharedPreferences prefs = prefs(context);
        return new String[]{prefs.getString(KEY_USER_NAME, ""), prefs.getString(KEY_PASSWORD, "")};
    }

    /**
     * The phone's ANDROID_ID, or a random id where it has none, kept so that it never changes.
     */
    public static String getDeviceUniqueId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
