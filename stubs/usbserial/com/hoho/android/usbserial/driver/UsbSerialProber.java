/*
 * This project's small replacement for the usb-serial-for-android library (its prober), written
 * from this app's callers: no registry these machines reach serves the library. It knows one kind
 * of adapter, a USB CDC-ACM serial device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Finds the serial driver for a USB device.
 */
public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT_PROBER;
    }

    /**
     * Returns a driver for a CDC-ACM device (one with a CDC data interface that has a bulk IN and
     * a bulk OUT endpoint), or null for any other device.
     */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (CdcAcmSerialDriver.findDataInterface(device) == null) {
            return null;
        }
        return new CdcAcmSerialDriver(device);
    }
}
