/*
 * Gives the ISP code a serial port with no device behind it. Tests queue replies in chunks, each
 * read hands back the next chunk whole, and every write is appended to written for later checks.
 * chipFrame builds those replies in the chip's framing.
 */
package com.gartevan.stc8usartisp.stc8;

import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/** A port whose reads return the queued chunks one by one, then nothing; it keeps all writes. */
class FakeSerialPort implements UsbSerialPort {
    final Deque<byte[]> chunks = new ArrayDeque<>();
    final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /** A chip frame: 46 B9 68 00, length (payload + 6), payload, 16-bit sum from 68 on, 16. */
    static byte[] chipFrame(int... payload) {
        byte[] frame = new byte[payload.length + 8];
        int sum = 0x68 + payload.length + 6;
        frame[0] = 0x46;
        frame[1] = (byte) 0xB9;
        frame[2] = 0x68;
        frame[4] = (byte) (payload.length + 6);
        for (int i = 0; i < payload.length; i++) {
            frame[5 + i] = (byte) payload[i];
            sum += payload[i] & 0xFF;
        }
        frame[payload.length + 5] = (byte) (sum >> 8);
        frame[payload.length + 6] = (byte) sum;
        frame[payload.length + 7] = 0x16;
        return frame;
    }

    @Override public int read(byte[] dest, int timeout) {
        // Once the queue is empty every read returns 0, like a read that got no data before its
        // timeout.
        byte[] chunk = chunks.poll();
        if (chunk == null) {
            return 0;
        }
        System.arraycopy(chunk, 0, dest, 0, chunk.length);
        return chunk.length;
    }

    @Override public void write(byte[] src, int timeout) {
        written.write(src, 0, src.length);
    }

    @Override public void write(byte[] src, int length, int timeout) {
        written.write(src, 0, length);
    }

    @Override public void open(UsbDeviceConnection connection) { }
    @Override public void close() { }
    @Override public boolean isOpen() { return true; }
    @Override public void setParameters(int baudRate, int dataBits, int stopBits, int parity) { }
    @Override public UsbSerialDriver getDriver() { return null; }
    @Override public int getPortNumber() { return 0; }
}
