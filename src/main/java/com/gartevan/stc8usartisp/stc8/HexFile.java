package com.gartevan.stc8usartisp.stc8;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Intel HEX loader. Load fills memory with the flash image that STC8UsartIsp.flashWriteAsync
 * sends from address 0.
 */
public class HexFile {
    /** The 64 KB image; bytes that no record writes stay 0xFF, as erased flash reads. */
    public static byte[] memory = new byte[65536];

    /**
     * Reads data (00) and end-of-file (01) records; other record types are checked and skipped.
     * Returns the image size, the highest address written plus one, or 0 for a file that is not
     * Intel HEX, a record whose checksum fails, or a file without an end-of-file record.
     */
    public static int Load(byte[] hex) {
        Arrays.fill(memory, (byte) 0xFF);
        if (hex == null) {
            return 0;
        }
        int size = 0;
        for (String line : new String(hex, StandardCharsets.US_ASCII).split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            byte[] record = parseRecord(line);
            if (record == null) {
                return 0;
            }
            int length = record[0] & 0xFF;
            int address = ((record[1] & 0xFF) << 8) | (record[2] & 0xFF);
            int type = record[3];
            if (type == 0x01) {
                return size;
            }
            if (type == 0x00 && length > 0) {
                if (address + length > memory.length) {
                    return 0;
                }
                System.arraycopy(record, 4, memory, address, length);
                size = Math.max(size, address + length);
            }
        }
        return 0;
    }

    /** The record's bytes from its length byte on, or null if it is malformed or its sum fails. */
    private static byte[] parseRecord(String line) {
        if (line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0) {
            return null;
        }
        byte[] record = new byte[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < record.length; i++) {
            int high = Character.digit(line.charAt(1 + 2 * i), 16);
            int low = Character.digit(line.charAt(2 + 2 * i), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            record[i] = (byte) ((high << 4) | low);
            sum += record[i] & 0xFF;
        }
        // length, address (2), type, data and checksum; all bytes sum to 0 modulo 256
        if ((record[0] & 0xFF) + 5 != record.length || (sum & 0xFF) != 0) {
            return null;
        }
        return record;
    }
}
