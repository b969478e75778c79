/*
 * Feeds HexFile.Load small Intel HEX texts. One is a valid image with a skipped extended-address
 * record and CRLF endings. A second load shows that memory starts erased again. Three bad inputs
 * must each yield 0.
 */
package com.gartevan.stc8usartisp.stc8;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HexFileTest {
    private static int load(String text) {
        return HexFile.Load(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void placesDataRecordsAtTheirAddressesAndLeavesGapsErased() {
        // an extended address record (04) is skipped; CRLF line ends as Keil writes them
        int size = load(":03000000020010EB\r\n:020000040000FA\r\n:02010000ABCD85\r\n:00000001FF\r\n");

        // The size is one past the highest data address: the record at 0x100 holds 2 bytes, giving
        // 0x102. Bytes no record writes read 0xFF.
        assertEquals(0x102, size);
        assertEquals(0x02, HexFile.memory[0]);
        assertEquals(0x10, HexFile.memory[2]);
        assertEquals((byte) 0xFF, HexFile.memory[3]);
        assertEquals((byte) 0xFF, HexFile.memory[0xFF]);
        assertEquals((byte) 0xAB, HexFile.memory[0x100]);
        assertEquals((byte) 0xCD, HexFile.memory[0x101]);
        assertEquals((byte) 0xFF, HexFile.memory[0x102]);

        // a later load starts from erased memory
        assertEquals(3, load(":03000000020010EB\n:00000001FF\n"));
        assertEquals((byte) 0xFF, HexFile.memory[0x100]);
    }

    @Test
    public void givesZeroForBadChecksumTruncatedOrNonHexFiles() {
        // The first text's checksum is one above the valid EB, the second lacks the end-of-file
        // record, and the third holds no records at all.
        assertEquals(0, load(":03000000020010EC\n:00000001FF\n"));
        assertEquals(0, load(":03000000020010EB\n"));
        assertEquals(0, load("<html><body>Not Found</body></html>\n"));
    }
}
