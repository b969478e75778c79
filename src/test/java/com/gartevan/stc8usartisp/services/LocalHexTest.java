/*
 * Loads a shipped firmware file by name through LocalHex and checks that HexFile.Load accepts its
 * buffer and places bytes at the expected addresses. A name with no matching file must throw a
 * RuntimeException.
 */
package com.gartevan.stc8usartisp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import com.gartevan.stc8usartisp.stc8.HexFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalHexTest {
    @Test
    public void readsShippedFirmwareThatHexFileLoads() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        byte[] buffer = new LocalHex(activity, "test-firmware.hex").getBuffer();

        // Load returns the image size, one past the highest data address; 0x32 means the last byte
        // sits at 0x31.
        assertEquals(0x32, HexFile.Load(buffer));
        assertEquals(0x20, HexFile.memory[2]);
        assertEquals(0x75, HexFile.memory[0x20]);
        assertEquals((byte) 0xFE, HexFile.memory[0x31]);
        assertThrows(RuntimeException.class, () -> new LocalHex(activity, "missing.hex"));
    }
}
