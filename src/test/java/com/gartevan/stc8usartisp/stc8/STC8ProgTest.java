/*
 * Drives STC8Prog against a FakeSerialPort, checking the bytes that chipWrite frames and how
 * chipRead rebuilds a payload from the chunks the port hands back.
 */
package com.gartevan.stc8usartisp.stc8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** Each case ends on a complete frame, so STC8Prog's static parser is at rest for the next. */
public class STC8ProgTest {
    /**
     * JUnit builds a fresh instance for each test, so every case starts with an empty port and no
     * queued chunks.
     */
    private final FakeSerialPort port = new FakeSerialPort();
    private final STC8Prog prog = new STC8Prog(port, null);

    @Test
    public void chipWriteFramesPayloadWithLengthAndSixteenBitSum() {
        // One payload byte gives length 0x07 (payload plus 6) and sum 6A+00+07+01 = 0x72; the next
        // call passes a count of 6, so its trailing 0x33 is never framed.
        prog.chipWrite(new byte[]{0x01}, 1);
        // 0x6A + 0x0C + 22 00 80 5A A5 FF = 0x0316: the sum carries into its high byte
        prog.chipWrite(new byte[]{0x22, 0x00, (byte) 0x80, 0x5A, (byte) 0xA5, (byte) 0xFF, 0x33}, 6);

        assertArrayEquals(bytes(0x46, 0xB9, 0x6A, 0x00, 0x07, 0x01, 0x00, 0x72, 0x16,
                0x46, 0xB9, 0x6A, 0x00, 0x0C, 0x22, 0x00, 0x80, 0x5A, 0xA5, 0xFF, 0x03, 0x16, 0x16),
                port.written.toByteArray());

        port.written.reset();
        // 150 zero bytes make a 158-byte frame, so the two sum bytes and the end byte sit at
        // indexes 155 to 157.
        prog.chipWrite(new byte[150], 150);
        // 0x6A + length byte 0x9C = 0x0106: the carry past 0xFF stays in the sum
        byte[] frame = port.written.toByteArray();
        assertArrayEquals(bytes(0x01, 0x06, 0x16), Arrays.copyOfRange(frame, 155, 158));
    }

    @Test
    public void chipReadJoinsFrameSplitOverTwoReads() {
        byte[] frame = FakeSerialPort.chipFrame(0x50, 0x01, 0x02, 0x03);
        // Cutting after seven bytes makes chipRead keep reading until the frame is whole.
        port.chunks.add(Arrays.copyOfRange(frame, 0, 7));
        port.chunks.add(Arrays.copyOfRange(frame, 7, frame.length));
        byte[] data = new byte[255];

        assertEquals(4, prog.chipRead(data));
        assertArrayEquals(bytes(0x50, 0x01, 0x02, 0x03), Arrays.copyOf(data, 4));
    }

    @Test
    public void chipReadDropsFrameWithWrongChecksum() {
        byte[] bad = FakeSerialPort.chipFrame(0x01, 0x02);
        // Bumping the byte before the end byte breaks the checksum; the good one-byte frame, 9
        // bytes long, follows in the same chunk.
        bad[bad.length - 2]++;
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.write(bad, 0, bad.length);
        chunk.write(FakeSerialPort.chipFrame(0x05), 0, 9);
        port.chunks.add(chunk.toByteArray());
        byte[] data = new byte[255];

        assertEquals(1, prog.chipRead(data));
        assertEquals(0x05, data[0]);
    }

    /**
     * Narrows ints so that bytes above 0x7F can be listed without casts.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
