/*
 * Tracks one USB serial port set by the caller, handles Android USB permission and attach/detach
 * broadcasts for it, and reports results to a single listener. The constructor registers the
 * broadcast receiver at once, so each instance stays registered until destroy unregisters it and
 * drops the listener. setUsbSerialPort must come before hasPermission or
 * checkAndRequestUsbPermission, or they take the no-device path. A permission request goes through
 * a confirmation dialog, then a PendingIntent broadcast that comes back to this same receiver.
 * That receiver calls onPermissionGranted when the grant arrives.
 */
package com.gartevan.stc8usartisp.managers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.hoho.android.usbserial.driver.UsbSerialPort;

public class UsbDeviceManager {
    /**
     * The PendingIntent in requestPermission and the receiver filter both use this action, so the
     * two must stay equal for grant results to arrive.
     */
    private static final String ACTION_USB_PERMISSION = "com.gartevan.stc8usartisp.USB_PERMISSION";
    private Context context;
    private UsbManager usbManager;
    /**
     * Null means no device is selected; the device is always read through the port's driver.
     */
    private UsbSerialPort usbSerialPort;
    /**
     * May be null; every callback site checks it before calling.
     */
    private OnUsbDeviceListener listener;
    private final LogManager logManager;

    public interface OnUsbDeviceListener {
        void onPermissionGranted(UsbDevice device);
        void onPermissionDenied();
        void onDeviceAttached(UsbDevice device);
        void onDeviceDisconnected(UsbDevice device);
        void onNoDeviceFound(); // 添加无设备回调
    }

    /**
     * A null usbManager falls back to the system USB service; registering here means every
     * constructed instance holds a receiver registration.
     */
    public UsbDeviceManager(Context context, UsbManager usbManager,LogManager logManager) {
        this.context = context;
        this.logManager=logManager;
        if(usbManager==null) {
            this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }else{
            this.usbManager = usbManager;
        }
        registerReceiver();
    }

    /**
     * Only checks; it never prompts, and returns false both when no port is set and when
     * permission is missing.
     */
    public boolean hasPermission() {
        if (usbSerialPort == null) {
            return false;
        }
        UsbDevice device = usbSerialPort.getDriver().getDevice();
        if (usbManager.hasPermission(device)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Three outcomes: no port gives a toast and onNoDeviceFound; existing permission calls
     * onPermissionGranted synchronously; otherwise a dialog asks first. The context must be able
     * to host an AlertDialog.
     */
    public void checkAndRequestUsbPermission() {
        if (usbSerialPort == null) {
            Toast.makeText(context, "未检测到任何USB设备", Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onNoDeviceFound(); // 添加无设备回调
            }
            return;
        }

        UsbDevice device = usbSerialPort.getDriver().getDevice();
        if (usbManager.hasPermission(device)) {
            Toast.makeText(context, "已拥有设备 " + device.getDeviceName() + " 的权限", Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onPermissionGranted(device);
            }
        } else {
            // 显示权限请求提示对话框
            new AlertDialog.Builder(context)
                    .setTitle("请求USB权限")
                    .setMessage("需要获取USB设备访问权限以进行通信，是否允许？\n设备名称: " + device.getDeviceName())
                    .setPositiveButton("允许", (dialog, which) -> {
                        // 如果用户确认，请求权限
                        requestPermission();
                    })
                    .setNegativeButton("取消", (dialog, which) -> {
                        // Cancelling only notifies the listener; no system permission request is
                        // made.
                        if (listener != null) {
                            listener.onPermissionDenied();
                        }
                    })
                    .show();
        }
    }

    /**
     * Permission is checked again because it may have been granted while the dialog was open, and
     * then the grant is reported directly; otherwise the result comes back later through
     * usbReceiver.
     */
    private void requestPermission() {
        if (usbSerialPort != null) {
            UsbDevice device = usbSerialPort.getDriver().getDevice();
            if (device != null) {
                if (!usbManager.hasPermission(device)) {
                    // setPackage keeps the broadcast inside this app, which the not-exported
                    // receiver registration needs in order to receive it.
                    Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                    intent.putExtra("device", device);
                    // 以设备ID作为requestCode
                    int requestCode = Math.abs(device.getDeviceId() % Integer.MAX_VALUE);
                    // On Android 12 and later a PendingIntent must state its mutability. It is
                    // mutable so the system can add the grant result.
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE :
                            PendingIntent.FLAG_ONE_SHOT;
                    try {
                        // The device ID becomes the request code, so each device gets its own
                        // PendingIntent; for example, device ID 1003 gives request code 1003.
                        // FLAG_ONE_SHOT lets it fire once.
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(
                                context,
                                requestCode,
                                intent,
                                flags
                        );
                        // If this throws, the error is only logged and no listener callback
                        // follows.
                        usbManager.requestPermission(device, permissionIntent);
                    } catch (Exception e) {
                        // 记录错误
                        Log.e("USB Permission", "Failed to request permission: " + e.getMessage());
                    }
                } else if (listener != null) {
                    listener.onPermissionGranted(device);
                }
            }
        }
    }

    /**
     * One receiver serves the permission result and the system attach and detach broadcasts, and
     * branches on the action.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // onPermissionGranted fires when this broadcast carries a device and the grant.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denied or missing grant produces no callback here; onPermissionDenied only
                    // comes from the dialog's cancel button.
                    if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Toast.makeText(context, "已获取设备 " + device.getDeviceName() + " 的权限", Toast.LENGTH_LONG).show();
                        if (listener != null) {
                            listener.onPermissionGranted(device);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Every attached device is logged and forwarded, whether or not it matches the
                // current port.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        logManager.add("USB设备已连接: " + device.getDeviceName());
                        if (listener != null) {
                            listener.onDeviceAttached(device);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        logManager.add("USB设备已断开: " + device.getDeviceName());
                        // 仅当断开的是当前使用的设备时才通知
                        if (usbSerialPort != null
                                && usbSerialPort.getDriver().getDevice().getDeviceId() == device.getDeviceId()
                                && listener != null) {
                            listener.onDeviceDisconnected(device);
                        }
                    }
                }
            }
        }
    };

    private void onPositiveClicked(DialogInterface dialog, int which) {
        // 确认权限请求
        checkAndRequestUsbPermission();
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        // 用户拒绝权限
        if (listener != null) {
            listener.onPermissionDenied();
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // Registered as not exported, so other apps cannot deliver the custom permission action to
        // it.
        ContextCompat.registerReceiver(context, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // 设置监听器
    public void setOnUsbDeviceListener(OnUsbDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Replacing the port changes which device hasPermission, the permission request and the detach
     * filter refer to.
     */
    public void setUsbSerialPort(UsbSerialPort usbSerialPort) {
        this.usbSerialPort = usbSerialPort;
    }

    // 清理资源
    public void destroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, so a second destroy call is caught here instead of crashing.
            context.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        this.listener = null;
    }
}
