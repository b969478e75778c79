/*
 * Runs STC8UsartIsp against a FakeSerialPort whose queued replies are correct up to one chosen
 * step, where the frame wrong is served instead. handshaken queues a status frame, then runs
 * InviteMCU and readChipInfo, so each case starts from the same point. One log TextView gathers
 * messages from every run for the text checks.
 */
package com.gartevan.stc8usartisp.stc8;

import static com.gartevan.stc8usartisp.stc8.FakeSerialPort.chipFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gartevan.stc8usartisp.managers.LogManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A reply that doesn't match stops the ISP run at the baud switch, the erase or a write block. */
@RunWith(RobolectricTestRunner.class)
public class ReplyMismatchTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final TextView log = new TextView(activity);
    private final byte[] wrong = chipFrame(0x02, 0x55);

    /** An ISP that has read the status packet of an STC8H8K64U; the port then answers with the given frames. */
    private STC8UsartIsp handshaken(byte[]... replies) {
        // A 23-byte status payload with four bytes set; the rest stay zero.
        int[] status = new int[23];
        status[0] = 0x50;
        status[17] = 0x72;
        status[20] = 0xF7;
        status[21] = 0x84;
        FakeSerialPort port = new FakeSerialPort();
        port.chunks.add(chipFrame(status));
        for (byte[] reply : replies) {
            port.chunks.add(reply);
        }
        STC8UsartIsp isp = new STC8UsartIsp(port, new LogManager(activity, new ScrollView(activity), log));
        // InviteMCU must return 0 here, so a later failure points at the step under test and not
        // the handshake.
        assertEquals(0, isp.InviteMCU());
        isp.readChipInfo();
        return isp;
    }

    @Test
    public void stopsWhereAReplyDoesNotMatch() {
        assertEquals(-1, handshaken(wrong).baudrateSet());
        assertTrue(log.getText().toString().contains("波特率无法匹配"));

        // Frames 01 and 05 satisfy baud set and baud check; the third reply is wrong, so erase
        // returns -1.
        STC8UsartIsp isp = handshaken(chipFrame(0x01), chipFrame(0x05), wrong);
        assertEquals(0, isp.baudrateSet());
        assertEquals(0, isp.baudrateCheck());
        assertEquals(-1, isp.flashErase());

        // The erase is answered with 03 and seven bytes; every later reply is wrong, so the first
        // write block already fails.
        byte[][] replies = new byte[3 + 255][];
        replies[0] = chipFrame(0x01);
        replies[1] = chipFrame(0x05);
        replies[2] = chipFrame(0x03, 1, 2, 3, 4, 5, 6, 7);
        Arrays.fill(replies, 3, replies.length, wrong);
        isp = handshaken(replies);
        assertEquals(0, isp.baudrateSet());
        assertEquals(0, isp.baudrateCheck());
        assertEquals(0, isp.flashErase());
        // 200 zero bytes with a no-op progress callback; the first block's reply doesn't match, so
        // the result is -1 and the log names address 0.
        assertEquals(-1, isp.flashWrite(new byte[200], 200, progress -> { }));
        assertTrue(log.getText().toString().contains("错误: 写入地址 0 时未收到有效响应"));
    }
}
