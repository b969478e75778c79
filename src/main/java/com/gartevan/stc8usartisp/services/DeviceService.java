/*
 * Loads the user's device types, the hex files for one type, and downloads and decrypts firmware.
 * The device list passes through a static cache shared by all instances. A server fetch stores the
 * list, and the next getDeviceList call hands out a copy and empties the cache, so each stored
 * list serves one later call. AuthService empties the cache on login. Downloads go through
 * ApiClient.download and then decrypt.
 */
package com.gartevan.stc8usartisp.services;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.gartevan.stc8usartisp.models.ApiResult;
import com.gartevan.stc8usartisp.models.HexFile;
import com.gartevan.stc8usartisp.models.HexFileListResponse;
import com.gartevan.stc8usartisp.models.UserDeviceTypeListItem;
import com.gartevan.stc8usartisp.models.UserDeviceTypeListResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceService {
    /**
     * Static, so every DeviceService sees the same list. It is set on the UI thread after a fetch
     * and replaced on login and when read.
     */
    private static List<UserDeviceTypeListItem> tempCache = new ArrayList<>();
    private final Context context;
    private final ApiClient apiClient;
    public interface DeviceListCallback {
        void onResult(boolean success, List<UserDeviceTypeListItem> items);
    }
    public interface HexFileListCallback {
        void onResult(boolean success, List<HexFile> items);
    }
    public interface DownloadFileCallback {
        void onResult(boolean success, byte[] content);
    }
    public DeviceService(Context context) {
        this.context = context;
        this.apiClient = ApiClient.getInstance();
    }

    /** Drops the cached device list, so that the next user's list comes from the server. */
    static void dropDeviceListCache() {
        tempCache = new ArrayList<>();
    }

    /**
     * True only between a successful server fetch with items and the next getDeviceList call.
     */
    public boolean hasDeviceListCache(){
        return tempCache != null && !tempCache.isEmpty();
    }

    /**
     * The cached path calls back synchronously on the caller's thread; the server path calls back
     * on the UI thread.
     */
    public void getDeviceList(DeviceListCallback callback) {
        if (tempCache != null && !tempCache.isEmpty()){
            // The caller gets its own copy, while the cached list itself is dropped below.
            List<UserDeviceTypeListItem> data = new ArrayList<>();
            for(UserDeviceTypeListItem item : tempCache){
                data.add(item);
            }
            // Replaced, not cleared: the list that filled it was also handed to a caller.
            tempCache = new ArrayList<>();
            callback.onResult(true, data);
            return;
        }
        apiClient.get("/UserDevice/list", true, new ApiClient.ApiCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    ApiResult<UserDeviceTypeListResponse> result = ApiResult.fromJson(response, UserDeviceTypeListResponse.class);
                    if (result.code == 0) {
                        ((Activity)context).runOnUiThread(()->
                        {
                            // Stores the same list object that is handed to the caller in the next
                            // line.
                            tempCache = result.data.getItems();
                            callback.onResult(true, result.data.getItems());
                        });
                    }else{
                        ((Activity) context).runOnUiThread(() -> {
                            // 显示服务器返回的错误信息
                            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
                            callback.onResult(false, null);
                        });
                    }
                } catch (Exception e) {
                    ((Activity) context).runOnUiThread(() -> callback.onResult(false, null));
                }
            }
            @Override
            public void onFailure(IOException e) {
                ((Activity) context).runOnUiThread(() -> callback.onResult(false, null));
            }
        });
    }

    /**
     * Sent without a token. A refusal reports (false,null), unlike ClientService, which reports
     * success true on a refusal.
     */
    public void getHexFileListByDeviceTypeId(int deviceTypeId, HexFileListCallback callback) {
        String url = "/HexFile/HexFileList?deviceTypeId="+deviceTypeId;
        apiClient.get(url, false, new ApiClient.ApiCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try{
                    ApiResult<HexFileListResponse> result = ApiResult.fromJson(response, HexFileListResponse.class);
                    if (result.code == 0) {
                        ((Activity)context).runOnUiThread(()->callback.onResult(true, result.data.getItems()));
                    }else{
                         // 显示服务器返回的错误信息
                        ((Activity) context).runOnUiThread(() -> {
                            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
                            callback.onResult(false, null);
                        });
                    }
                }catch (Exception e){
                    ((Activity) context).runOnUiThread(() -> callback.onResult(false, null));
                }
            }
            @Override
            public void onFailure(IOException e) {
                ((Activity) context).runOnUiThread(() -> callback.onResult(false, null));
            }
        });
    }

    /**
     * The token is required through ApiClient.download. A transport failure and a decrypt failure
     * each show their own toast before reporting (false,null).
     */
    public void downloadFile(int hexId, DownloadFileCallback callback) {
        String url = "/HexFile/DownloadFile?hexId="+hexId;
        apiClient.download(url,  new ApiClient.ApiCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] response) {
                try{
                    // Any exception here, including from data too short to hold an IV, is caught
                    // below as a decrypt failure.
                    byte[] content = decrypt(response);
                    ((Activity) context).runOnUiThread(() -> callback.onResult(true, content));
                }catch (Exception ex){
                    ((Activity) context).runOnUiThread(() -> {
                        Toast.makeText(context, "文件解密失败", Toast.LENGTH_SHORT).show();
                        callback.onResult(false, null);
                    });
                }
            }
            @Override
            public void onFailure(IOException e) {
                ((Activity) context).runOnUiThread(() -> {
                    Toast.makeText(context, "下载固件文件出错", Toast.LENGTH_SHORT).show();
                    callback.onResult(false, null);
                });
            }
        });
    }

    // 数据前16字节为IV，其余为AES/CBC密文
    private byte[] decrypt(byte[] origin) throws Exception{
        String keyData = "YOUR_AES_KEY_PLACEHOLDER_32CHARS";
        // The key is the first 32 characters of the string, encoded as UTF-8. The byte count must
        // be 16, 24 or 32, which selects AES-128, AES-192 or AES-256.
        keyData = keyData.substring(0, 32);
        byte[] key = keyData.getBytes(StandardCharsets.UTF_8);
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            throw new IllegalArgumentException("密钥长度必须是16、24或32字节");
        }
        // The first 16 bytes are the IV and the rest is ciphertext: a 48-byte download splits into
        // 16 IV bytes and 32 ciphertext bytes.
        byte[] iv = new byte[16];
        byte[] encryptedData = new byte[origin.length - 16];
        System.arraycopy(origin, 0, iv, 0, 16);
        System.arraycopy(origin, 16, encryptedData, 0, encryptedData.length);
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        // doFinal strips the PKCS5 padding. A wrong key or altered data normally fails here with
        // BadPaddingException.
        return cipher.doFinal(encryptedData);
    }
}
