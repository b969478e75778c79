/*
 * Logs in by posting the user name, password and device id to the auth endpoint without a token.
 * On acceptance it stores the returned user and token in SessionManager, empties the device list
 * cache and saves the credentials. Results reach LoginCallback on the UI thread of the context,
 * which is cast to Activity, so it must be one. logout clears the token, password and current user
 * locally and sends no request.
 */
package com.gartevan.stc8usartisp.services;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.gartevan.stc8usartisp.models.ApiResult;
import com.gartevan.stc8usartisp.models.User;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthService {
    private final Context context;
    private final ApiClient apiClient;
    public interface LoginCallback {
        /**
         * success means a server answer arrived and was parsed; isAuth means the login was
         * accepted. (true,false) is a refusal with a toast, and (false,false) is a network or
         * parse failure.
         */
        void onResult(boolean success, boolean isAuth);
    }
    public AuthService(Context context) {
        this.context = context;
        this.apiClient = ApiClient.getInstance();
    }

    public void login(String username, String password, boolean isSave, LoginCallback callback) {
        try {
            String mid = SessionManager.getDeviceUniqueId(context);
            JSONObject jsonBody=new JSONObject();
            jsonBody.put("userName", username);
            jsonBody.put("password", password);
            jsonBody.put("mid", mid);
            apiClient.post("/Auth/login", jsonBody, false, new ApiClient.ApiCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    try {
                        ApiResult<User> result = ApiResult.fromJson(response, User.class);
                        if (result.code == 0) {
                            User user = result.data;
                            SessionManager.setCurrentUser(user);
                            // Emptied before the new token is stored, so the next getDeviceList
                            // fetches this user's list from the server.
                            DeviceService.dropDeviceListCache();
                            SessionManager.saveToken(user.getToken());
                            // The password is kept only when isSave is set; otherwise the name is
                            // saved with an empty password.
                            SessionManager.saveUser(context, username, isSave ? password : "");
                            ((Activity) context).runOnUiThread(() -> callback.onResult(true,true));
                        }else{
                            // 显示服务器返回的错误信息
                            ((Activity) context).runOnUiThread(() -> {
                                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
                                callback.onResult(true,false);
                            });
                        }
                    } catch (Exception e) {
                        ((Activity) context).runOnUiThread(() -> callback.onResult(false,false));
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    ((Activity) context).runOnUiThread(() -> callback.onResult(false,false));
                }
            });
        } catch (JSONException e) {
            // A JSONException from put is reported synchronously on the caller's thread, and no
            // request is sent.
            callback.onResult(false,false);
        }
    }

    /**
     * Keeps the last user name for the login form but blanks the password; with no current user,
     * both are blanked.
     */
    public void logout() {
        SessionManager.saveToken("");  // 清除Token
        User user = SessionManager.getCurrentUser();
        if (user != null){
            SessionManager.saveUser(context, user.getUserName(), "");
        }else{
            SessionManager.saveUser(context, "", "");
        }
        SessionManager.setCurrentUser(null);
    }
}
