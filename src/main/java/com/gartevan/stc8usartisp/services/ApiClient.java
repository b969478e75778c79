/*
 * Wraps one shared OkHttp client for calls against BASE_URL and adds a bearer token from
 * SessionManager when a call needs auth. get, post and download each run checkToken first. They
 * then build a request on BASE_URL plus the given path and enqueue it, and the answer is routed to
 * the caller's ApiCallback. A missing token before sending, or a 401 answer, goes through
 * handleUnauthorizedResponse, which empties the stored token and tells the single registered
 * UnAuthorizedListener. A listener set later is only told of later cases.
 */
package com.gartevan.stc8usartisp.services;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiClient {
    /**
     * Read from the JVM system property stc8.api.url, with a fallback. HttpUtils also builds its
     * base from it, so it is package-visible. Paths are appended as they are, so callers pass them
     * with a leading slash, such as "/Auth/login".
     */
    static final String BASE_URL = System.getProperty("stc8.api.url", "https://api.example/api");
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient client;
    private static ApiClient instance;
    private UnAuthorizedListener unAuthorizedListener;

    /**
     * Synchronized, so concurrent first calls still create only one instance; every service shares
     * this client and its listener.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Both connect and read give up after 15 seconds, and the caller then gets onFailure with
     * OkHttp's IOException.
     */
    private ApiClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Called exactly once per request. It runs synchronously on the caller's thread when
     * checkToken fails, and otherwise on an OkHttp worker thread, so callers that touch views
     * switch threads themselves.
     */
    public interface ApiCallback<T> {
        void onSuccess(T response);
        void onFailure(IOException e);
    }

    public interface UnAuthorizedListener {
        void onUnauthorized(); // 未授权时执行的操作
    }

    /**
     * Only one listener is kept: a later call replaces it, and null turns notifications off.
     */
    public void setUnAuthorizedListener(UnAuthorizedListener listener) {
        this.unAuthorizedListener = listener;
    }

    private void clearToken() {
        SessionManager.saveToken("");
    }

    /**
     * Returns false only when auth is required and the stored token is null or empty. By then the
     * token has already been cleared and the listener notified, and the caller then reports
     * "Token无效". Calls with requiresAuth false always pass.
     */
    private boolean checkToken(boolean requiresAuth) {
        // 处理需要认证的接口Token验证
        if (requiresAuth) {
            String token = SessionManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                handleUnauthorizedResponse(); // 触发未授权处理
                return false;
            }
        }
        return true;
    }

    public void get(String url, boolean requiresAuth, ApiCallback<String> callback) {
        if (!checkToken(requiresAuth)){
            callback.onFailure(new IOException("Token无效"));
            return;
        }
        Request.Builder requestBuilder = new Request.Builder()
                .url(BASE_URL + url);

        if (requiresAuth) {
            // The token is read again here rather than passed from checkToken; the header value is
            // "Bearer " followed by the token.
            requestBuilder.addHeader("Authorization", "Bearer " + SessionManager.getSavedToken());
        }

        Request request = requestBuilder.build();
        // enqueue returns at once; the result arrives later through one of the two overrides
        // below.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response, callback);
            }
        });
    }

    public void post(String url, JSONObject jsonBody, boolean requiresAuth, ApiCallback<String> callback) {
        if (!checkToken(requiresAuth)){
            callback.onFailure(new IOException("Token无效"));
            return;
        }
        RequestBody body;
        // A null body still sends a POST with an empty JSON-typed body, because OkHttp needs a
        // body for POST.
        if (jsonBody != null) {
            body = RequestBody.create(JSON, jsonBody.toString());
        } else {
            body = RequestBody.create(JSON, "");
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(BASE_URL + url)
                .post(body);

        if (requiresAuth) {
            requestBuilder.addHeader("Authorization", "Bearer " + SessionManager.getSavedToken());
        }

        Request request = requestBuilder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response, callback);
            }
        });
    }

    /**
     * Always requires a token, unlike get and post; fileUrl is also appended to BASE_URL.
     */
    public void download(String fileUrl, ApiCallback<byte[]> callback) {
        if (!checkToken(true)){
            callback.onFailure(new IOException("Token无效"));
            return;
        }
        // 必须携带token
        Request request = new Request.Builder()
                .url(BASE_URL + fileUrl)
                .addHeader("Authorization", "Bearer " + SessionManager.getSavedToken())
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 检查401状态码
                if (response.code() == 401) {
                    handleUnauthorizedResponse(); // 清除Token并触发回调
                    response.close();
                    callback.onFailure(new IOException("未授权"));
                    return;
                }

                // 处理成功响应
                if (response.isSuccessful()) {
                    // 直接获取输入流
                    InputStream inputStream = response.body().byteStream();

                    // 手动读取字节数据
                    byte[] fileBytes = readBytesManual(inputStream);

                    // 关闭流资源
                    inputStream.close();

                    // The whole file is buffered in memory before onSuccess is called.
                    callback.onSuccess(fileBytes);
                } else {
                    response.close();
                    // The status code can still be read after close, because it comes from the
                    // already parsed status line.
                    callback.onFailure(new IOException("下载失败: " + response.code()));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }
        });
    }

    // 读取输入流中的全部字节
    private byte[] readBytesManual(InputStream inputStream) throws IOException {
        // Reads in 1024-byte chunks until read returns -1; an empty body yields a zero-length
        // array.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            byteStream.write(buffer, 0, bytesRead);
        }

        return byteStream.toByteArray();
    }

    /**
     * Shared by get and post. A 401 clears the token and fails with "未授权". A 2xx reads the whole
     * body as a string, which also closes it. Any other code fails with the code, e.g. a 404 gives
     * "请求失败: 404".
     */
    private void handleResponse(Response response, ApiCallback<String> callback) throws IOException {
        if (response.code() == 401) {
            handleUnauthorizedResponse();
            response.close();
            callback.onFailure(new IOException("未授权"));
            return;
        }
        if (response.isSuccessful()) {
            String responseData = response.body().string();
            callback.onSuccess(responseData);
        } else {
            response.close();
            callback.onFailure(new IOException("请求失败: " + response.code()));
        }
    }

    // 未授权处理（清除Token + 通知监听器）
    private void handleUnauthorizedResponse() {
        Log.d("ApiClient", "收到401未授权响应，清除Token");
        clearToken(); // 清除无效Token
        // 触发未授权监听器
        if (unAuthorizedListener != null) {
            // Runs on whichever thread triggered it: the caller's thread for checkToken, or an
            // OkHttp thread for a 401.
            unAuthorizedListener.onUnauthorized();
        }
    }
}
