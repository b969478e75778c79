/*
 * Stand-in for the STC8 microcontroller on the board: a simulated chip behind the USB
 * serial adapter, speaking the UART ISP protocol that STC8Prog and STC8UsartIsp speak. It takes
 * the place of hardware that these machines lack; it is not part of the app.
 */
package board;

import com.gartevan.stc8usartisp.stc8.STC8Db;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A simulated STC8H8K64U. Bytes pass between host and chip only while both use the same line
 * coding; the chip starts at 2400 baud, 8 data bits, even parity. After a restart its boot loader
 * answers the sync byte 0x7F with the status packet, then takes command frames
 * (46 B9 6A 00, length, payload, 16-bit sum from 6A on, 16) and answers in frames
 * (46 B9 68 00, length, payload, 16-bit sum from 68 on, 16); the length counts the payload plus 6.
 * Frames whose sum or end byte fails are dropped unanswered.
 */
public class Stc8Chip {
    private static final int CHIP_CODE = 0xF784;
    /** The chip's clock, 24 MHz; the status packet carries it at the protocol's infoPosFosc. */
    private static final long FOSC = 24000000L;
    private static final byte[] UID = {0x0F, 0x1E, 0x2D, 0x3C, 0x4B, 0x5A, 0x69};
    private static final int PARITY_EVEN = 2;
    private static final int CMD_BAUD_SWITCH = 0x01;
    private static final int CMD_ERASE = 0x03;
    private static final int CMD_PREPARE = 0x05;

    private final byte[] flash = new byte[65536];
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int chipBaud = 2400;
    private int hostBaud, hostDataBits, hostParity;
    private boolean inBootLoader, handshaken;

    public Stc8Chip() {
        Arrays.fill(flash, (byte) 0xFF);
    }

    /** Power-cycles the chip: its boot loader listens for the sync byte at 2400 baud again. */
    public synchronized void restart() {
        chipBaud = 2400;
        inBootLoader = true;
        handshaken = false;
        frame.reset();
    }

    public synchronized byte[] flash() {
        return flash.clone();
    }

    /** The line coding the host set (SET_LINE_CODING). */
    synchronized void setHostLineCoding(int baud, int dataBits, int parity) {
        hostBaud = baud;
        hostDataBits = dataBits;
        hostParity = parity;
    }

    /**
     * The two ends understand each other when data bits and parity agree and the rates differ by
     * at most 2%, as a UART tolerates; otherwise the bytes arrive garbled and are lost.
     */
    private boolean sameLineCoding() {
        return hostDataBits == 8 && hostParity == PARITY_EVEN && Math.abs(hostBaud - chipBaud) * 50 <= chipBaud;
    }

    /** Bytes the host sends to the chip. */
    synchronized void fromHost(byte[] data, int offset, int length) {
        if (!inBootLoader || !sameLineCoding()) {
            frame.reset();
            return;
        }
        for (int i = offset; i < offset + length; i++) {
            int b = data[i] & 0xFF;
            if (!handshaken) {
                if (b == 0x7F) {
                    handshaken = true;
                    send(statusPacket());
                }
                continue;
            }
            int[] head = {0x46, 0xB9, 0x6A, 0x00};
            int size = frame.size();
            if (size < head.length && b != head[size]) {
                frame.reset();
                continue;
            }
            frame.write(b);
            byte[] f = frame.toByteArray();
            if (f.length > 4 && f.length == (f[4] & 0xFF) + 2) {
                frame.reset();
                int sum = 0;
                for (int j = 2; j < f.length - 3; j++) {
                    sum += f[j] & 0xFF;
                }
                if (f[f.length - 1] == 0x16 && (sum & 0xFFFF) == (((f[f.length - 3] & 0xFF) << 8) | (f[f.length - 2] & 0xFF))) {
                    command(Arrays.copyOfRange(f, 5, f.length - 3));
                }
            }
        }
    }

    /** Takes up to length bytes that the chip has sent, or none. */
    synchronized int toHost(byte[] dest, int offset, int length) {
        byte[] pending = toHost.toByteArray();
        int count = Math.min(length, pending.length);
        System.arraycopy(pending, 0, dest, offset, count);
        toHost.reset();
        toHost.write(pending, count, pending.length - count);
        return count;
    }

    private void command(byte[] payload) {
        switch (payload[0] & 0xFF) {
            case CMD_BAUD_SWITCH:
                send(new byte[]{CMD_BAUD_SWITCH});
                // Bytes 3 and 4 hold the reload of the 16-bit auto-reload baud timer in 1T mode,
                // so the chip's UART then runs at FOSC / 4 / (65536 - reload): FF CC gives
                // 24 MHz / 4 / 52 = 115385 baud. The answer goes out at the old rate.
                int reload = ((payload[3] & 0xFF) << 8) | (payload[4] & 0xFF);
                chipBaud = (int) (FOSC / 4 / (65536 - reload));
                break;
            case CMD_PREPARE:
                send(new byte[]{CMD_PREPARE});
                break;
            case CMD_ERASE:
                Arrays.fill(flash, (byte) 0xFF);
                byte[] answer = new byte[1 + UID.length];
                answer[0] = CMD_ERASE;
                System.arraycopy(UID, 0, answer, 1, UID.length);
                send(answer);
                break;
            case 0x22: // write a block: command, address high and low, 5A A5, data
            case 0x02:
                int address = ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
                System.arraycopy(payload, 5, flash, address, payload.length - 5);
                send(new byte[]{0x02, 0x54});
                break;
            default:
                break;
        }
    }

    /** Type 0x50, the clock (big-endian), BSL version 7.2.5b at bytes 17, 22 and 18, chip code at 20-21. */
    private byte[] statusPacket() {
        int foscPos = STC8Db.protocolLookup(STC8Db.modelLookup(CHIP_CODE).protocol).infoPosFosc;
        byte[] status = new byte[Math.max(23, foscPos + 4)];
        status[0] = 0x50;
        for (int i = 0; i < 4; i++) {
            status[foscPos + i] = (byte) (FOSC >> (24 - 8 * i));
        }
        status[17] = 0x72;
        status[18] = 'b';
        status[20] = (byte) (CHIP_CODE >> 8);
        status[21] = (byte) CHIP_CODE;
        status[22] = 0x05;
        return status;
    }

    /** Sends a reply frame; it reaches the host only if the host's line coding matches the chip's. */
    private void send(byte[] payload) {
        if (sameLineCoding()) {
            byte[] f = frame(payload);
            toHost.write(f, 0, f.length);
        }
    }

    /** A chip-to-host frame around the payload. */
    private static byte[] frame(byte[] payload) {
        byte[] f = new byte[payload.length + 8];
        f[0] = 0x46;
        f[1] = (byte) 0xB9;
        f[2] = 0x68;
        f[4] = (byte) (payload.length + 6);
        System.arraycopy(payload, 0, f, 5, payload.length);
        int sum = 0;
        for (int i = 2; i < payload.length + 5; i++) {
            sum += f[i] & 0xFF;
        }
        f[payload.length + 5] = (byte) (sum >> 8);
        f[payload.length + 6] = (byte) sum;
        f[payload.length + 7] = 0x16;
        return f;
    }
}
