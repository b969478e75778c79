/*
 * This project's small replacement for the usb-serial-for-android library (its port type),
 * written from this app's callers: no registry these machines reach serves the library.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB device.
 */
public interface UsbSerialPort {
    /** Even parity, as the CDC line coding's bParityType numbers it. */
    int PARITY_EVEN = 2;

    UsbSerialDriver getDriver();

    int getPortNumber();

    /** Claims the port's interfaces on the connection, which the port then owns. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Releases the interfaces and closes the connection. */
    void close() throws IOException;

    boolean isOpen();

    /** stopBits is 1 or 2; parity is a PARITY_ constant. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    /** Writes the first length bytes of src, each transfer waiting at most timeout ms. */
    void write(byte[] src, int length, int timeout) throws IOException;

    /** Returns the count of bytes read into dest, or 0 when timeout ms pass with none. */
    int read(byte[] dest, int timeout) throws IOException;
}
