/*
 * Serves HEX file metadata lists and HEX file contents through callbacks. It reads from two
 * in-memory caches first and falls back to the DeviceService on a miss. A successful remote result
 * is written to the matching cache before the callback runs, so later requests for the same key
 * are answered locally. setDeviceService must be called before any uncached request, because
 * misses go straight to that service.
 */
package com.gartevan.stc8usartisp.managers;

import com.gartevan.stc8usartisp.models.HexFile;
import com.gartevan.stc8usartisp.services.DeviceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HexManager {
    private static HexManager instance;
    /**
     * Downloaded file contents, keyed by HEX file ID.
     */
    private final Map<Integer, byte[]> hexBytes;
    /**
     * HEX file lists, keyed by device type ID.
     */
    private final Map<Integer, List<HexFile>> hexFiles;
    private DeviceService deviceService;

    private HexManager() {
        hexBytes = new HashMap<>();
        hexFiles = new HashMap<>();
    }

    public static HexManager getInstance() {
        if (instance == null) {
            instance = new HexManager();
        }
        return instance;
    }

    public void setDeviceService(DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    // 方法：存储HEX文件字节数组
    public void setHexBytes(int hexId, byte[] hex) {
        hexBytes.put(hexId, hex);
    }

    // 方法：存储HEX文件列表
    public void setHexFileList(int dtid, List<HexFile> hexFileList) {
        hexFiles.put(dtid, hexFileList);
    }

    // 方法：获取HEX文件列表
    public void getHexFileList(int dtid, HexListCallback callback) {
        if (hexFiles.containsKey(dtid)) {
            callback.onSuccess(hexFiles.get(dtid));
        } else {
            deviceService.getHexFileListByDeviceTypeId(dtid, (success, hexFileList) -> {
                if (success) {
                    setHexFileList(dtid, hexFileList);
                    callback.onSuccess(hexFileList);
                } else {
                    // Failures are not cached, so the next call for this ID asks the service
                    // again.
                    callback.onSuccess(new ArrayList<>()); // 处理失败的情况
                }
            });
        }
    }

    // 方法：通过HEX文件ID获取HEX文件信息
    public void getHexFileById(int dtid, int hexId, HexCallback callback) {
        // Picks the first entry whose ID equals hexId and stops there. If none matches, the
        // callback is never invoked.
        getHexFileList(dtid, hexFileList -> {
            for (HexFile hexFile : hexFileList) {
                if (hexFile.getId() == hexId) {
                    callback.onSuccess(hexFile);
                    break;
                }
            }
        });
    }

    // 方法：通过HEX文件ID获取HEX文件字节数组
    public void getHexBytesById(int hexId, HexBytesCallback callback) {
        if (hexBytes.containsKey(hexId)) {
            callback.onSuccess(hexBytes.get(hexId));
        } else {
            deviceService.downloadFile(hexId, (success, fileContent) -> {
                if (success) {
                    setHexBytes(hexId, fileContent);
                    callback.onSuccess(fileContent);
                } else {
                    // Callers receive null on failure and must check for it. Nothing is cached, so
                    // a retry downloads the file again.
                    callback.onSuccess(null); // 处理失败情况
                }
            });
        }
    }

    // 定义回调接口
    public interface HexListCallback {
        void onSuccess(List<HexFile> hexFileList);
    }

    public interface HexCallback {
        void onSuccess(HexFile hexFile);
    }

    public interface HexBytesCallback {
        void onSuccess(byte[] hexBytes);
    }
}
