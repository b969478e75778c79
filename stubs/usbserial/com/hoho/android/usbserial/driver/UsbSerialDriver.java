/*
 * This project's small replacement for the usb-serial-for-android library (its driver type),
 * written from this app's callers: no registry these machines reach serves the library.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A USB device that offers one or more serial ports.
 */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
