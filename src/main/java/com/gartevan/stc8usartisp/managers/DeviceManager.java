/*
 * Caches device type lists in memory, keyed by an integer device ID, behind a lazily created
 * shared instance. Callers store a list with setDeviceList and later read it back through the
 * callback passed to getDeviceList.
 */
package com.gartevan.stc8usartisp.managers;

import com.gartevan.stc8usartisp.models.UserDeviceTypeListItem;
import com.gartevan.stc8usartisp.services.DeviceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceManager {

    private static DeviceManager instance;
    /**
     * Maps each device ID to its list. A later put for the same ID replaces the earlier list.
     */
    private final Map<Integer, List<UserDeviceTypeListItem>> devices;
    DeviceService deviceService;

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public DeviceManager() {
        devices = new HashMap<>();
    }

    public void setDeviceService(DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    // 方法：设置设备ID对应的设备类型列表
    public void setDeviceList(int deviceId, List<UserDeviceTypeListItem> deviceList) {
        devices.put(deviceId, deviceList);
    }

    // 方法：通过设备ID获取已缓存的设备类型列表
    public void getDeviceList(int deviceId, DeviceListCallBack callBack) {
        // The callback fires only on a cache hit. For an unknown ID the method returns without
        // calling it.
        if (devices.containsKey(deviceId)) {
            List<UserDeviceTypeListItem> deviceList = devices.get(deviceId);
            callBack.onSuccess(deviceList);
            return;
        }
    }

    public interface DeviceListCallBack {
        void onSuccess(List<UserDeviceTypeListItem> deviceList);
    }
}
