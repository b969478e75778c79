/*
 * Sends Volley GET and POST requests that expect a JSON object back, against BASE_URL with a
 * trailing slash, through one shared request queue. Both methods set only a Content-Type header
 * and pass the parsed object to HttpCallback.onSuccess. handleError turns Volley failures into one
 * message string. Volley delivers both callbacks on the main thread by default.
 */
package com.gartevan.stc8usartisp.services;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    private static HttpUtils instance;
    private final RequestQueue requestQueue;
    private final String baseUrl;
    private HttpUtils(Context context) {
        // The trailing "/" means paths here are passed without a leading slash: "Items" gives
        // BASE_URL + "/Items".
        baseUrl = ApiClient.BASE_URL + "/";
        // Uses the application context, so the queue holds no reference to the Activity passed in.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }
    /**
     * The first caller's context builds the queue; contexts passed later are ignored.
     */
    public static synchronized HttpUtils getInstance(Context context) {
        if (instance == null) {
            instance = new HttpUtils(context);
        }
        return instance;
    }
    public interface HttpCallback {
        void onSuccess(JSONObject response);
        void onError(String errorMessage);
    }
    // GET请求
    public void get(String url, final HttpCallback callback) {
        // Only Content-Type is set; these requests carry no Authorization header.
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // A GET has a null body. A response that is not a JSON object goes to the error listener.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, baseUrl + url, null,
        new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                callback.onSuccess(response);
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, callback);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers != null ? headers : super.getHeaders();
            }
        };
        requestQueue.add(request);
    }
    // POST请求
    public void post(String url, JSONObject params, final HttpCallback callback) {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // params becomes the request body as JSON text; null params sends no body.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, baseUrl + url, params,
        new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onSuccess(response);
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, callback);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers != null ? headers : super.getHeaders();
            }
        };
        requestQueue.add(request);
    }
    /**
     * Without a network response, such as no connection or a timeout, the default message stays.
     * With one, it becomes the status code, e.g. "错误码: 500", unless the body is JSON with a
     * "message" field. An unparsable body keeps the status code message.
     */
    private void handleError(VolleyError error, HttpCallback callback) {
        String errorMessage = "网络连接失败";
        if (error.networkResponse != null) {
            errorMessage = "错误码: " + error.networkResponse.statusCode;
            try {
                String responseBody = new String(error.networkResponse.data, "utf-8");
                JSONObject errorJson = new JSONObject(responseBody);
                if (errorJson.has("message")) {
                    errorMessage = errorJson.getString("message");
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
        }
        callback.onError(errorMessage);
    }
}
