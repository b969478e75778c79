/*
 * This project's small replacement for the usb-serial-for-android library (its CDC-ACM driver),
 * written from this app's callers: no registry these machines reach serves the library. It does
 * the real work for a USB CDC-ACM serial device through the Android USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Driver for a CDC-ACM device: a communication interface takes the class requests, a data
 * interface carries the bytes over a bulk IN and a bulk OUT endpoint. It has one port.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    /** Class request to the interface, host to device, and its code (CDC PSTN SET_LINE_CODING). */
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbDevice device;
    private final UsbSerialPort port;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new CdcAcmSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    /** The device's CDC data interface that has a bulk IN and a bulk OUT endpoint, or null. */
    static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    private static UsbInterface findControlInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    private static UsbEndpoint findBulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public int getPortNumber() {
            return 0;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            if (connection == null) {
                throw new IOException("No USB connection");
            }
            dataInterface = findDataInterface(device);
            controlInterface = findControlInterface(device);
            if (dataInterface == null) {
                throw new IOException("No CDC data interface");
            }
            if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
                throw new IOException("Could not claim the control interface");
            }
            if (!connection.claimInterface(dataInterface, true)) {
                if (controlInterface != null) {
                    connection.releaseInterface(controlInterface);
                }
                throw new IOException("Could not claim the data interface");
            }
            readEndpoint = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
            writeEndpoint = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            connection.releaseInterface(dataInterface);
            if (controlInterface != null) {
                connection.releaseInterface(controlInterface);
            }
            connection.close();
            connection = null;
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }

        /**
         * Sends SET_LINE_CODING with the 7-byte line coding: the rate (4 bytes, little-endian),
         * the stop bits (0 is one, 2 is two), the parity and the data bits.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            // Any stopBits but 2 is sent as 0, which is one stop bit, so the library's value 3 for
            // one and a half stop bits is lost here; baudRate, parity and dataBits also go out
            // unchecked, where the library throws IllegalArgumentException for values it does not
            // accept.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
            int index = controlInterface != null ? controlInterface.getId() : 0;
            if (connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0, index,
                    lineCoding, lineCoding.length, CONTROL_TIMEOUT) != lineCoding.length) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            write(src, src.length, timeout);
        }

        @Override
        public void write(byte[] src, int length, int timeout) throws IOException {
            checkOpen();
            int offset = 0;
            while (offset < length) {
                int count = connection.bulkTransfer(writeEndpoint, src, offset, length - offset, timeout);
                if (count <= 0) {
                    throw new IOException("Wrote " + offset + " of " + length + " bytes");
                }
                offset += count;
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            checkOpen();
            int count = connection.bulkTransfer(readEndpoint, dest, dest.length, timeout);
            // A failed transfer gives -1 and comes back as 0, the same as a timeout with no data.
            // The library instead tests the connection and throws IOException when it is gone.
            return Math.max(count, 0);
        }

        private void checkOpen() throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
        }
    }
}
