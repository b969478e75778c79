/*
 * Scans attached USB devices for supported serial drivers, fills a spinner with one entry per
 * serial port found, and tracks which port the user picks. checkUsbDevices appends to the port
 * list and the description list together, so spinner position N always refers to serialPorts
 * element N. Selection events from the spinner update selectedPort and are forwarded to the
 * registered listener.
 */
package com.gartevan.stc8usartisp.managers;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.gartevan.stc8usartisp.ui.SerialDeviceSelector;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SerialPortManager {
    private final SerialDeviceSelector serialDeviceSelector;
    private final UsbManager usbManager;
    private final Context context;
    private final LogManager logManager;
    /**
     * Ports from the latest scan, in the same order as the spinner entries. It is null until
     * checkUsbDevices first runs.
     */
    private List<UsbSerialPort> serialPorts;
    /**
     * The port the spinner last reported, or null when nothing is selected.
     */
    private UsbSerialPort selectedPort;
    private OnSerialPortItemSelectedListener serialPortItemSelectedListener;

    public void setOnSerialPortItemSelectedListener(OnSerialPortItemSelectedListener serialPortItemSelectedListener) {
        this.serialPortItemSelectedListener = serialPortItemSelectedListener;
    }

    /**
     * Returns the stored selection without rescanning; the result may be null.
     */
    public UsbSerialPort currentUsbSerialPort() {
        return selectedPort;
    }

    public SerialPortManager(Context context, UsbManager usbManager, LogManager logManager, SerialDeviceSelector serialDeviceSelector) {
        this.context = context;
        this.logManager = logManager;
        this.serialDeviceSelector = serialDeviceSelector;

        // A supplied UsbManager is used as given. When it is null, the system USB service is
        // looked up from the context instead.
        if (null != usbManager) {
            this.usbManager = usbManager;
        } else {
            this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }

        // Both handlers call the listener without a null check, so
        // setOnSerialPortItemSelectedListener must be called before the spinner reports any
        // selection.
        this.serialDeviceSelector.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPort = serialPorts.get(position);
                serialPortItemSelectedListener.onItemSelected(selectedPort);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clears the port and reports null when the spinner has nothing selected, for
                // example after a scan finds no ports.
                selectedPort = null;
                serialPortItemSelectedListener.onItemSelected(null);
            }
        });
    }

    public List<String> checkUsbDevices() {
        logManager.add("检查并列出所有可用的USB串口设备");
        // Each scan replaces the port list. selectedPort keeps its old value until the spinner
        // reports a new selection or none.
        serialPorts = new ArrayList<>();
        List<String> deviceDescriptions = new ArrayList<>();

        // 获取所有USB设备
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        logManager.add("扫描USB设备，发现 " + deviceList.size() + " 个设备");

        // 遍历所有USB设备
        for (UsbDevice device : deviceList.values()) {
            // 使用默认的探测器检测设备是否为支持的串口设备
            UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
            // Devices the default prober does not recognise give null and are skipped without a
            // log entry.
            if (driver != null) {
                // 获取驱动支持的所有端口
                List<UsbSerialPort> ports = driver.getPorts();
                // A multi-port driver yields several entries for the same device, told apart by
                // port number.
                for (UsbSerialPort port : ports) {
                    // 将每一个端口添加到列表中
                    serialPorts.add(port);
                    // 添加设备的描述信息
                    deviceDescriptions.add("设备: " + device.getDeviceName() + ", 端口: " + port.getPortNumber());
                    logManager.add("找到串口设备: " + device.getDeviceName());
                }
            }
        }

        //更新结果
        if (deviceDescriptions.isEmpty()) {
            logManager.showToast("未发现支持的串口设备");
        } else {
            logManager.showToast("已检测到 " + deviceDescriptions.size() + " 个串口设备");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, deviceDescriptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serialDeviceSelector.setAdapter(adapter);
        // The returned list holds the same strings shown in the spinner. It is empty when no
        // supported port was found.
        return deviceDescriptions;
    }

    //串口设备下拉框选择回调
    public interface OnSerialPortItemSelectedListener {
        void onItemSelected(UsbSerialPort usbSerialPort);
    }
}
