/*
 * Frames commands to the microcontroller over a USB serial port and parses its replies. chipWrite
 * wraps a payload in a prefix, a length byte, a 16-bit additive checksum and a 0x16 tail. chipRead
 * pulls bytes from the port and feeds them one at a time to flagCheck, a state machine that
 * reports which part of a reply frame each byte belongs to; chipRead copies only the payload into
 * the caller's array. chipDetect repeats a one-byte sync write until a reply arrives. The parser
 * state lives in static fields, so it is shared by every instance and carries over between
 * chipRead calls.
 */
package com.gartevan.stc8usartisp.stc8;

import com.gartevan.stc8usartisp.managers.LogManager;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

public class STC8Prog {
    /**
     * Size of each send and receive scratch buffer; chipWrite adds 8 framing bytes, so a payload
     * may be at most 247 bytes.
     */
    private static final int BUF_SIZE    = 255  ;  /*sizeof recv_buf and send_buf*/
    /*parser variable*/
    private static byte[] rxPrefix   = {0x46, (byte)0xb9, 0x68, 0x00}; // packet prefix
    /**
     * Parser states in frame order; chipRead treats any value above RX_PREFIX0 as a frame in
     * progress.
     */
    private static final byte RX_PREFIX0        = 0;                    // packet prefix check
    private static final byte RX_PREFIX1        = 1;                    // packet prefix check
    private static final byte RX_PREFIX2        = 2;                    // packet prefix check
    private static final byte RX_PREFIX3        = 3;                    // packet prefix check
    private static final byte RX_LEN            = 4;                    // length check
    private static final byte RX_DATA           = 5;                    // data collect
    private static final byte RX_SUMH           = 6;                    // checksum high byte check
    private static final byte RX_SUML           = 7;                    // checksum low byte check
    private static final byte RX_SUFFIX         = 8;                    // packet suffix check
    /**
     * Returned by flagCheck only for the tail byte of a valid frame; the stored state is reset
     * rather than left at this value.
     */
    private static final byte RX_COMPLETED      = 9;
    private static byte rxFlag       = RX_PREFIX0;                 // rx flag, init to prefix check
    private static int rxSum         = 0;                               // rx checksum
    private static int rxIndex       = 0;                              // rx data index
    private static int rxCount       = 0;                              // rx data length
    private final LogManager logManager;
    private final UsbSerialPort usbSerialPort;

    public STC8Prog(UsbSerialPort usbSerialPort,LogManager logManager) {
        this.usbSerialPort = usbSerialPort;
        this.logManager = logManager;
    }

    /*
    ** Brief :  Chip detect
    ** Param : recv
    */
    public int chipDetect(byte[] recv) {
        // Writes the sync byte 0x7F up to 2047 times, letting chipRead try to parse a reply into
        // recv after each write. The first parsed frame decides the result: 0 if its first payload
        // byte is 0x50 and -2 for any other byte. It returns -1 if no frame arrives and -3 on an
        // exception. recv keeps the reply payload, which callers then read at fixed offsets.
        byte[] sync = new byte[]{0x7f};
        try {
            logManager.add("开始握手检测，尝试发送命令");
            for (int i = 0; i < 2047; i++) {
                usbSerialPort.write(sync, 10);

                if (chipRead(recv) > 0) {
                    if (recv[0] == 0x50) {
                        System.out.println("成功了");

                        return 0;
                    } else {
                        System.out.println("entry_detect read unmatched ");
                        return -2;
                    }
                }
            }
            System.out.println("timeout ");
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
    }
    /*
    ** Brief :  Write data to MCU with setting packet header and check sum
    ** Param : data, length
    */
    public int chipWrite(byte[] data, int length) {
        // For a payload of n bytes the frame is 46 B9 6A 00, the length byte, the payload,
        // checksum high, checksum low and 16, so n + 8 bytes in all. For payload 01 02 the length
        // byte is 08 and the sum is 0x6A + 0x08 + 0x01 + 0x02 = 0x75, giving 46 B9 6A 00 08 01 02
        // 00 75 16. Returns 0 after the write, or -3 if the port throws.
        byte[] head = {0x46, (byte)0xb9, 0x6a, 0x00};
        byte[] tail = {0x16};
        int i;
        int sum = 0;
        byte[] send_buf = new byte[BUF_SIZE];
        int send_idx = 0;
        /* add head */
        System.arraycopy(head, 0, send_buf, 0, head.length);
        send_idx += head.length;
        /* add length; checksum starts from the 0x6A byte and the length byte */
        send_buf[send_idx++] = (byte)(length + 0x06);
        sum = 0x6A + ((length + 0x06) & 0xFF);
        /* add data and aggregate checksum */
        for (i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
            send_buf[send_idx++] = data[i];
        }
        /* add sum */
        send_buf[send_idx++] = (byte)((sum >> 8) & 0xFF);
        send_buf[send_idx++] = (byte)(sum & 0xFF);
        /* add tail */
        System.arraycopy(tail, 0, send_buf, send_idx, tail.length);
        send_idx += tail.length;
        try {
            usbSerialPort.write(send_buf, send_idx, 100);
        } catch (IOException e) {
            e.printStackTrace();
            logManager.add(e.toString());
            return -3;
        }
        return 0;
    }
    public static String bytesToHexString(byte[] bytes) {
        if (null == bytes || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append("").append(String.format("%02X", bytes[i]));
            if (i < bytes.length - 1){
                /*加,*/
                sb.append(",");
            }
        }
        return sb.toString();
    }
    /*
    ** Brief : Read data from MCU with retry mechanism and check packet
    ** Param : recv
    ** Return count of read
    */
    public int chipRead(byte[] data) {
        // Reads the port in 50 ms chunks, passes each byte to flagCheck and returns the payload
        // length once a frame completes; bytes after the tail in that chunk are dropped. The retry
        // budget count is set to 32 only while a frame is in progress. If a pass ends with the
        // parser idle, the method therefore returns 0 after one 10 ms pause. With a frame still
        // open, it returns the bytes collected so far once the budget runs out or 255 payload
        // bytes are stored.
        byte[] buf = new byte[BUF_SIZE];
        byte count = 0;
        int ret_count = 0;
        boolean get_header = false;
        int res;
        byte state = RX_PREFIX0;
        while (true) {
            try {
                res = usbSerialPort.read(buf, 50);
                if (res > 0) {

                    for (int i = 0; i < res; i++) {
                        state = flagCheck(buf[i]);
                        // A completed frame is returned; bytes after it in this read are dropped.
                        if (state == RX_COMPLETED) break;
                        if (state > RX_PREFIX0) {
                            /* keep waiting while a packet is in progress */
                            count = 32;
                            // The length byte makes flagCheck return RX_DATA while get_header is
                            // still false, so that byte is skipped and only arms the copy. Every
                            // payload byte after it is copied, including the last one, which is
                            // the byte that moves the parser to RX_SUMH. For 46 B9 68 00 08 50 AA
                            // ss ss 16 the copied bytes are 50 and AA, and chipRead returns 2.
                            if ((state == RX_DATA || state == RX_SUMH) && get_header) {
                                data[ret_count++] = buf[i];
                                get_header = true;
                            }
                            if (state == RX_DATA) {
                                get_header = true;
                            }
                        } else {
                            // A byte that leaves the parser idle, such as one failing the prefix,
                            // checksum or tail check, discards the bytes collected so far.
                            ret_count = 0;
                            get_header = false;
                        }
                    }
                    if (state == RX_COMPLETED) {
                        return ret_count;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            /* stop when out of retries, buffer full or no packet in progress */
            if (count <= 0 || ret_count >= BUF_SIZE || state <= RX_PREFIX0) {
                return ret_count;
            }
            count--;
        }
    }
    /*
    ** Brief : check if valid packet prefix and checksum
    ** Param : byte
    */
    private byte flagCheck(byte data) {
        // Advances the static parser by one byte and returns the new state, or RX_COMPLETED for
        // the tail byte of a frame whose prefix, checksum and 0x16 tail all matched. A mismatching
        // byte drops the state to RX_PREFIX0 and is not itself tested as the start of a new
        // prefix.
        switch (rxFlag) {
            case RX_PREFIX1:
                if (data != rxPrefix[1])
                    rxFlag = RX_PREFIX0;
                else
                    rxFlag = RX_PREFIX2;
                break;
            case RX_PREFIX2:
                if (data != rxPrefix[2])
                    rxFlag = RX_PREFIX0;
                else
                    rxFlag = RX_PREFIX3;
                break;
            case RX_PREFIX3:
                if (data != rxPrefix[3])
                    rxFlag = RX_PREFIX0;
                else
                    rxFlag = RX_LEN;
                break;
            case RX_LEN:
                // Mirrors chipWrite with 0x68 in place of 0x6A: the sum starts from the length
                // byte plus 0x68, and the payload count is the length byte minus 6, so 0x08 gives
                // 2.
                rxSum = (data & 0xFF) + 0x68;
                rxCount = (data & 0xFF) - 6;
                rxIndex = 0;
                rxFlag = RX_DATA;
                break;
            case RX_DATA:
                rxSum = rxSum + (data & 0xFF);
                rxIndex += 1;
                if (rxIndex == rxCount)
                    rxFlag = RX_SUMH;
                break;
            case RX_SUMH:
                if ((data & 0xFF) != ((rxSum >> 8) & 0xFF)) {
                    rxFlag = RX_PREFIX0;
                } else
                    rxFlag = RX_SUML;
                break;
            case RX_SUML:
                if ((data & 0xFF) != (rxSum & 0xFF)) {
                    rxFlag = RX_PREFIX0;
                } else
                    rxFlag = RX_SUFFIX;
                break;
            case RX_SUFFIX:
                if(data != 0x16) {
                    rxFlag = RX_PREFIX0;
                } else {
                    rxFlag = RX_COMPLETED;
                }
                break;
            // Idle state: only 0x46 starts a frame, and other bytes are ignored.
            default:
                if (data == rxPrefix[0])
                    rxFlag = RX_PREFIX1;
                break;
        }

        if (rxFlag == RX_PREFIX0) {
            rxSum = 0;
            rxIndex = 0;
            rxCount = 0;
        }

        // packet complete: reset parser state
        if (rxFlag == RX_COMPLETED) {
            rxFlag = RX_PREFIX0;
            rxSum = 0;
            rxIndex = 0;
            rxCount = 0;
            return RX_COMPLETED;
        }

        return rxFlag;
    }
}
