/*
 * Feeds STC8UsartIsp a handshake whose status packet is built here, then checks what readChipInfo
 * decodes: code, firmware version and clock for a chip that STC8Db knows, and only the code for
 * one it doesn't.
 */
package com.gartevan.stc8usartisp.stc8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gartevan.stc8usartisp.managers.LogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class STC8UsartIspTest {
    /** Handshakes with a chip whose status packet carries this chip code and clock. */
    private static ChipInfo readChipInfo(int chipCode, long clock) {
        // The clock goes big-endian into bytes 1-4; bytes 17, 22 and 18 hold 72, 05 and 'b', read
        // as version 7.2.5b.
        int[] status = new int[23];
        status[0] = 0x50;
        for (int i = 0; i < 4; i++) {
            status[1 + i] = (int) (clock >> (24 - 8 * i)) & 0xFF;
        }
        status[17] = 0x72;
        status[18] = 'b';
        status[20] = chipCode >> 8;
        status[21] = chipCode & 0xFF;
        status[22] = 0x05;
        FakeSerialPort port = new FakeSerialPort();
        port.chunks.add(FakeSerialPort.chipFrame(status));
        // LogManager is built on an Activity and its views, which Robolectric supplies.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        STC8UsartIsp isp = new STC8UsartIsp(port,
                new LogManager(activity, new ScrollView(activity), new TextView(activity)));

        assertEquals(0, isp.InviteMCU());
        return isp.readChipInfo();
    }

    @Test
    public void readsCodeVersionAndClockOfKnownChip() {
        ChipInfo info = readChipInfo(0xF734, 24000000L);

        assertEquals("F734", info.getChipCode());
        assertEquals("STC8H1K08", STC8Db.modelLookup(Integer.parseInt(info.getChipCode(), 16)).name);
        assertEquals("7.2.5b", info.getFWVersion());
        assertEquals("24000000", info.getChipFosc());

        // An all-ones clock reads as unadjusted instead of a number.
        assertEquals("unadjusted", readChipInfo(0xF754, 0xFFFFFFFFL).getChipFosc());
    }

    @Test
    public void stopsAfterTheCodeOfAnUnknownChip() {
        // 0x1234 is not a chip STC8Db knows, so the version and clock stay null.
        ChipInfo info = readChipInfo(0x1234, 24000000L);

        assertEquals("1234", info.getChipCode());
        assertNull(info.getFWVersion());
        assertNull(info.getChipFosc());
    }
}
