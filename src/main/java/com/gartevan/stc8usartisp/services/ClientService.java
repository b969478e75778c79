/*
 * Client-side calls to the server: a clock check, the remaining count for this device, starting a
 * task, and moving a task to a new hex file. Each call goes through the shared ApiClient and
 * parses the body with ApiResult.fromJson, where code 0 means accepted. Results are posted to the
 * context's UI thread, so the context must be an Activity. A server refusal shows its message as a
 * toast and reports success true with an empty value; a transport failure reports success false.
 */
package com.gartevan.stc8usartisp.services;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.gartevan.stc8usartisp.models.ApiResult;
import com.gartevan.stc8usartisp.models.DeviceVersionResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ClientService {
    private final Context context;
    private final ApiClient apiClient;
    public interface TimeCheckCallback {
        void onResult(boolean success, boolean isTimeValid);
    }
    public interface GetCountCallback {
        void onResult(boolean success, int count);
    }
    public interface BeginTaskCallback {
        void onResult(boolean success, String taskId);
    }

    public interface UpdateHexCallback {
        void onResult(boolean success, DeviceVersionResponse result);
    }

    public ClientService(Context context) {
        this.context = context;
        this.apiClient = ApiClient.getInstance();

    }

    /**
     * currentTime is taken before the request, so network delay adds to the difference. With local
     * 1000 and server 1250, diff is 250 and the clock is valid; with server 1301, diff is 301 and
     * it is not. The limit of 300 seconds is five minutes.
     */
    public void checkDateTime(TimeCheckCallback callback) {
        long currentTime = System.currentTimeMillis() / 1000;

        // 验证客户端和服务器时间是否相差不超过五分钟
        apiClient.get("/Client/CheckDateTime", false, new ApiClient.ApiCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The body must be plain seconds as a number; anything else throws and gives
                    // (false,false).
                    long unixSeconds = Long.parseLong(response); // 自动解析字符串为长整型
                    long diff = Math.abs(currentTime - unixSeconds);
                    ((Activity)context).runOnUiThread(() -> callback.onResult(true, diff <= 300));
                } catch (Exception e) {
                    ((Activity) context).runOnUiThread(() -> callback.onResult(false,false));
                }
            }
            @Override
            public void onFailure(IOException e) {
                ((Activity) context).runOnUiThread(() -> callback.onResult(false,false));
            }
        });
    }

    public void getCount(GetCountCallback callback) {
        // Without a session it answers (false,-1) on the UI thread and sends no request.
        if (!SessionManager.isAuthenticated()){
            ((Activity)context).runOnUiThread(()->callback.onResult(false, -1));
            return;
        }
        String mac = SessionManager.getDeviceUniqueId(context);
        try {
            // The device id is URL-encoded as UTF-8, so reserved characters survive the query
            // string.
            String mid = "/Client/GetCount?mid=" + URLEncoder.encode(mac, StandardCharsets.UTF_8.name());
            apiClient.get(mid, true, new ApiClient.ApiCallback<String>(){
                @Override
                public void onSuccess(String response) {
                    ApiResult<Integer> result = ApiResult.fromJson(response, Integer.class);
                    // On code 0, the count is taken from data. Otherwise the count is -1 with
                    // success true, so the flag still tells a refusal from a network failure.
                    if (result.code == 0) {
                        ((Activity)context).runOnUiThread(()->callback.onResult(true, result.data));
                    }else{
                        ((Activity) context).runOnUiThread(() -> {
                            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
                            callback.onResult(true, -1);
                        });
                    }
                }
                @Override
                public void onFailure(IOException e) {
                    ((Activity)context).runOnUiThread(()->callback.onResult(false, -1));
                }
            });
        } catch (Exception e) {
            ((Activity)context).runOnUiThread(()->callback.onResult(false, -1));
        }
    }

    /**
     * Needs a session and a token; on code 0 the task id is data, otherwise "" is reported.
     */
    public void beginTask(BeginTaskCallback callback) {
        if (!SessionManager.isAuthenticated()){
            ((Activity)context).runOnUiThread(()->callback.onResult(false,""));
            return;
        }
        String mac = SessionManager.getDeviceUniqueId(context);
        String.valueOf(SessionManager.getCurrentUser().getUserId());
        try {
            String url = "/Client/BeginTask?mid=" + mac;
            // A null body makes ApiClient send an empty JSON body.
            apiClient.post(url, null, true, new ApiClient.ApiCallback<String>(){

                @Override
                public void onSuccess(String response) {
                    ApiResult<String> result = ApiResult.fromJson(response, String.class);
                    if (result.code == 0) {
                        ((Activity)context).runOnUiThread(()->callback.onResult(true, result.data));
                    }else{
                        ((Activity) context).runOnUiThread(() -> {
                            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
                            callback.onResult(true, "");
                        });
                    }
                }
                @Override
                public void onFailure(IOException e) {
                    ((Activity)context).runOnUiThread(()->callback.onResult(false,""));
                }
            });
        } catch (Exception e) {
            ((Activity)context).runOnUiThread(()->callback.onResult(false,""));
        }
    }

    /**
     * taskId becomes a path segment and hexId a query value, so taskId "t1" with hexId 7 gives
     * "/Device/t1/update?newHexId=7". It is sent without a token.
     */
    public void updateHex(String taskId, int hexId, UpdateHexCallback callback) {
        String url = "/Device/"+taskId+"/update?newHexId="+hexId;
        apiClient.post(url, null, false, new ApiClient.ApiCallback<String>(){
            @Override
            public void onSuccess(String response) {
                ApiResult<DeviceVersionResponse> result = ApiResult.fromJson(response, DeviceVersionResponse.class);
                if (result.code == 0) {
                    ((Activity)context).runOnUiThread(()->callback.onResult(true, result.data));
                }else{
                    // 显示服务器返回的错误信息
                    ((Activity) context).runOnUiThread(() -> {
                        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
                        callback.onResult(true, null);
                    });
                }
            }
            @Override
            public void onFailure(IOException e) {
                ((Activity) context).runOnUiThread(() -> callback.onResult(false, null));
            }
        });
    }
}
