package com.gartevan.stc8usartisp.stc8;

/**
 * The STC8G and STC8H chips this app writes, keyed by the 16-bit chip code that the status
 * packet carries in its payload bytes 20 and 21, and the UART ISP protocol they share.
 */
public class STC8Db {
    public static final int PROTOCOL_STC8GH = 0x0001;

    public static class StcModel {
        public final String name;
        public final int protocol;

        StcModel(String name, int protocol) {
            this.name = name;
            this.protocol = protocol;
        }
    }

    /**
     * Each table holds the payload bytes that STC8UsartIsp sends, then the reply code it expects
     * as the reply payload's first byte; flashWrite ends with two reply bytes, command and page
     * check.
     */
    public static class StcProtocol {
        public final String name;
        /** Payload index of the chip's 32-bit big-endian clock in the status packet. */
        public final int infoPosFosc;
        public final byte[] baudSwitch;
        public final byte[] baudCheck;
        public final byte[] flashErase;
        public final byte[] flashWrite;

        StcProtocol(String name, int infoPosFosc, int[] baudSwitch, int[] baudCheck,
                    int[] flashErase, int[] flashWrite) {
            this.name = name;
            this.infoPosFosc = infoPosFosc;
            this.baudSwitch = bytes(baudSwitch);
            this.baudCheck = bytes(baudCheck);
            this.flashErase = bytes(flashErase);
            this.flashWrite = bytes(flashWrite);
        }

        private static byte[] bytes(int[] values) {
            byte[] result = new byte[values.length];
            for (int i = 0; i < values.length; i++) {
                result[i] = (byte) values[i];
            }
            return result;
        }
    }

    private static final StcProtocol STC8GH = new StcProtocol("STC8G/8H", 1,
            // baud switch: 01, byte 1 (from the status packet), 40, baud reload high and low
            // (baudrateSet fills bytes 1, 3 and 4), two trim bytes, IAP wait; reply 01
            new int[]{0x01, 0x00, 0x40, 0x00, 0x00, 0x00, 0x00, 0x97, 0x01},
            // prepare: reply 05
            new int[]{0x05, 0x00, 0x00, 0x5A, 0xA5, 0x05},
            // erase: reply 03 followed by the chip's 7-byte UID
            new int[]{0x03, 0x00, 0x00, 0x5A, 0xA5, 0x03},
            // write: 22, block address high and low, 5A A5, then the data; reply 02 54
            new int[]{0x22, 0x00, 0x00, 0x5A, 0xA5, 0x02, 0x54});

    private static final Object[][] MODELS = {
            {0xF721, "STC8H1K16"}, {0xF722, "STC8H1K20"}, {0xF723, "STC8H1K24"},
            {0xF724, "STC8H1K28"}, {0xF725, "STC8H1K33"},
            {0xF731, "STC8H1K02"}, {0xF732, "STC8H1K04"}, {0xF733, "STC8H1K06"},
            {0xF734, "STC8H1K08"}, {0xF735, "STC8H1K10"}, {0xF736, "STC8H1K12"},
            {0xF737, "STC8H1K17"},
            {0xF741, "STC8H3K16S4"}, {0xF742, "STC8H3K32S4"}, {0xF743, "STC8H3K60S4"},
            {0xF744, "STC8H3K64S4"},
            {0xF749, "STC8H3K16S2"}, {0xF74A, "STC8H3K32S2"}, {0xF74B, "STC8H3K60S2"},
            {0xF74C, "STC8H3K64S2"},
            {0xF781, "STC8H8K16U"}, {0xF782, "STC8H8K32U"}, {0xF783, "STC8H8K60U"},
            {0xF784, "STC8H8K64U"},
            {0xF7C1, "STC8H2K16T"}, {0xF7C2, "STC8H2K32T"}, {0xF7C3, "STC8H2K60T"},
            {0xF7C4, "STC8H2K64T"},
            {0xF751, "STC8G1K02-20/16P"}, {0xF752, "STC8G1K04-20/16P"},
            {0xF753, "STC8G1K06-20/16P"}, {0xF754, "STC8G1K08-20/16P"},
            {0xF755, "STC8G1K10-20/16P"}, {0xF756, "STC8G1K12-20/16P"},
            {0xF757, "STC8G1K17-20/16P"},
            {0xF761, "STC8G2K16S4"}, {0xF762, "STC8G2K32S4"}, {0xF763, "STC8G2K60S4"},
            {0xF764, "STC8G2K64S4"},
            {0xF769, "STC8G2K16S2"}, {0xF76A, "STC8G2K32S2"}, {0xF76B, "STC8G2K60S2"},
            {0xF76C, "STC8G2K64S2"},
            {0xF771, "STC8G1K02T"}, {0xF772, "STC8G1K04T"}, {0xF773, "STC8G1K06T"},
            {0xF774, "STC8G1K08T"}, {0xF775, "STC8G1K10T"}, {0xF776, "STC8G1K12T"},
            {0xF777, "STC8G1K17T"},
            {0xF791, "STC8G1K02A-8PIN"}, {0xF792, "STC8G1K04A-8PIN"},
            {0xF793, "STC8G1K06A-8PIN"}, {0xF794, "STC8G1K08A-8PIN"},
            {0xF795, "STC8G1K10A-8PIN"}, {0xF796, "STC8G1K12A-8PIN"},
            {0xF797, "STC8G1K17A-8PIN"},
            {0xF7A1, "STC8G1K02-8PIN"}, {0xF7A2, "STC8G1K04-8PIN"}, {0xF7A3, "STC8G1K06-8PIN"},
            {0xF7A4, "STC8G1K08-8PIN"}, {0xF7A5, "STC8G1K10-8PIN"}, {0xF7A6, "STC8G1K12-8PIN"},
            {0xF7A7, "STC8G1K17-8PIN"},
    };

    /** The model with this chip code, or null if it is none of the STC8G/8H chips. */
    public static StcModel modelLookup(int chipCode) {
        for (Object[] model : MODELS) {
            if ((Integer) model[0] == chipCode) {
                return new StcModel((String) model[1], PROTOCOL_STC8GH);
            }
        }
        return null;
    }

    public static StcProtocol protocolLookup(int protocol) {
        return protocol == PROTOCOL_STC8GH ? STC8GH : null;
    }
}
