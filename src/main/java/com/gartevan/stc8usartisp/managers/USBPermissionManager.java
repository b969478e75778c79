/*
 * Obtains runtime permission to access an attached USB device and reports the outcome to a
 * USBPermissionListener. The constructor registers a broadcast receiver for the permission result,
 * so destroy must be called when the owner goes away to unregister it. The flow runs from
 * checkAndRequestUsbPermission to a confirmation dialog, then to requestPermission, and the
 * system's answer arrives later in usbPermissionReceiver. A denial offers a retry that restarts
 * the whole check. Only one device is handled: the first returned by UsbManager.getDeviceList,
 * whose HashMap iteration order is not defined.
 */
package com.gartevan.stc8usartisp.managers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Iterator;

public class USBPermissionManager {
    /**
     * Action string shared by the PendingIntent and the receiver's IntentFilter. The two must
     * match for results to arrive.
     */
    private static final String ACTION_USB_PERMISSION = "com.gartevan.stc8usartisp.USB_PERMISSION";

    private Context context;
    private UsbManager usbManager;
    private USBPermissionListener listener;
    /**
     * Device chosen by the last check. Both check methods overwrite it, and the dialog and
     * requestPermission read it.
     */
    private UsbDevice targetDevice;

    // 定义回调接口，通知调用者权限结果
    public interface USBPermissionListener {
        void onPermissionGranted(UsbDevice device);

        void onPermissionDenied();

        void onNoDeviceFound();
    }

    // 构造函数
    public USBPermissionManager(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        registerReceiver(); // 注册广播接收器
    }

    // 注册广播接收器来接收 USB 权限请求结果，考虑安卓版本兼容性
    private void registerReceiver() {
        // 使用 IntentFilter 过滤指定的 Action -> ACTION_USB_PERMISSION
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

        // 检查安卓版本，使用相应的广播接收器注册方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 对于安卓13及以上版本，显式指定 RECEIVER_NOT_EXPORTED 标志
            // RECEIVER_NOT_EXPORTED 表示该广播接收器不允许其他应用访问
            context.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // 对于安卓12及以下版本，使用 ContextCompat 来确保兼容性
            ContextCompat.registerReceiver(context, usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Checks quietly, with no dialog, toast or callback, whether the first listed device is
     * already permitted. It returns false when no device is attached, and it still updates
     * targetDevice as a side effect.
     */
    public boolean checkUsbPermission() {

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        if (deviceList.isEmpty()) {
            return false;
        }

        // 假设我们只处理第一个找到的 USB 设备
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        if (deviceIterator.hasNext()) {
            targetDevice = deviceIterator.next();
            // 检查是否已经获得USB权限
            if (usbManager.hasPermission(targetDevice)) {
                return true;
            }
        }
        return false;
    }

    // 检查并请求 USB 权限的入口方法
    public void checkAndRequestUsbPermission() {
        // 如果获取到的 USB 设备列表为空，说明没有 USB 设备连接
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        // With no device attached, the listener gets onNoDeviceFound after the toast. With no
        // listener set, only the toast appears.
        if (deviceList.isEmpty()) {
            Toast.makeText(context, "未检测到任何USB设备", Toast.LENGTH_SHORT).show();
            if (null != listener) {
                listener.onNoDeviceFound();
            }
        } else {
            // 假设我们只处理第一个找到的 USB 设备
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            if (deviceIterator.hasNext()) {
                targetDevice = deviceIterator.next();

                // 检查是否已经获得USB权限
                if (usbManager.hasPermission(targetDevice)) {
                    // An already granted device skips both the dialog and the system prompt and
                    // goes straight to onPermissionGranted.
                    Toast.makeText(context, "已拥有设备 " + targetDevice.getDeviceName() + " 的权限", Toast.LENGTH_SHORT).show();
                    if (null != listener) {
                        listener.onPermissionGranted(targetDevice);
                    }
                } else {
                    // 如果没有权限，则显示弹出框请求用户授权
                    showPermissionDialog();
                }
            }
        }
    }

    // 显示一个对话框，提示用户是否授予 USB 权限
    private void showPermissionDialog() {
        // Choosing allow only starts the system request. The answer arrives later in
        // usbPermissionReceiver, not here.
        new AlertDialog.Builder(context)
                .setTitle("请求USB权限")  // 设置弹窗标题
                .setMessage("需要获取USB设备访问权限以进行通信，是否允许？\n" + "设备名称: " + targetDevice.getDeviceName())  // 设置弹窗消息
                .setPositiveButton("允许", (dialog, which) -> {
                    // 用户选择允许，请求权限
                    requestPermission();
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    // 用户选择取消，通知权限拒绝
                    if (null != listener) {
                        listener.onPermissionDenied();
                    }
                }).show();
    }

    // 请求 USB 权限
    private void requestPermission() {
        // Guards against a call made before any check has picked a device.
        if (null == targetDevice) {
            return;
        }

        PendingIntent permissionIntent;
        // From Android 12 on, a PendingIntent must state its mutability, which is why this branch
        // sets FLAG_MUTABLE explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Mutable, so the system can add the device and the grant result; the package keeps it
            // to this app.
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        } else {
            // 对于安卓11及以下版本，使用 FLAG_UPDATE_CURRENT
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // 请求用户授权 USB 设备访问权限
        usbManager.requestPermission(targetDevice, permissionIntent);
    }

    /**
     * Handles the system's answer. A grant needs both the granted flag and a device in the Intent;
     * anything else is treated as a denial.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 检查 Intent 是否是 USB 权限请求的结果
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // Locks on the receiver object itself, since this refers to the anonymous
                // BroadcastReceiver here.
                synchronized (this) {
                    // 从 Intent 中获取 USB 设备对象
                    UsbDevice receivedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // 检查权限请求是否成功
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && receivedDevice != null) {
                        Toast.makeText(context, "已获取设备 " + receivedDevice.getDeviceName() + " 的权限", Toast.LENGTH_LONG).show();
                        // 权限已授予，回调通知
                        if (null != listener) {
                            listener.onPermissionGranted(receivedDevice);
                        }
                    } else {
                        // 权限被拒绝，弹出对话框提示用户
                        new AlertDialog.Builder(context)
                                .setTitle("权限被拒绝")
                                .setMessage("无法获取USB设备权限，功能可能无法正常使用")
                                .setPositiveButton("重试", (dialog, which) -> {
                                    // 用户点击重试，重新尝试请求权限
                                    checkAndRequestUsbPermission();
                                })
                                .setNegativeButton("取消", (dialog, which) -> {
                                    // 用户点击取消，通知权限拒绝
                                    if (null != listener) {
                                        listener.onPermissionDenied();
                                    }
                                }).show();
                    }
                }
            }
        }
    };

    //设置回调
    public void setListener(USBPermissionListener listener) {
        this.listener = listener;
    }

    /**
     * The receiver is registered only in the constructor, so after destroy no more permission
     * results arrive for this instance. Any dialog still open then finds listener null and calls
     * back nothing.
     */
    public void destroy() {
        // 在组件销毁时注销广播接收器
        try {
            context.unregisterReceiver(usbPermissionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();  // 防止多次注销导致的异常
        }
        listener = null;
    }
}
