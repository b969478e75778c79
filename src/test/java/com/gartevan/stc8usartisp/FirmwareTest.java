package com.gartevan.stc8usartisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gartevan.stc8usartisp.managers.HexManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The firmware screen (SystemUpgradeActivity) and the version list (VersionSelectionActivity). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    /**
     * Reads the text of the TextView with this id found under parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Each update note is its own child view of the logs layout; this reads the TextView with the
     * given id inside the child at that index.
     */
    private static String logLine(LinearLayout logs, int index, int id) {
        return text(logs.getChildAt(index), id);
    }

    /**
     * Builds an explicit intent carrying the two extras that these screens pass to each other.
     */
    private static Intent withIds(Class<?> screen, int deviceTypeId, int hexId) {
        return new Intent().setClassName("com.gartevan.stc8usartisp", screen.getName())
                .putExtra("deviceTypeId", deviceTypeId).putExtra("hexId", hexId);
    }

    @Test
    public void showsTheNewestFirmwareAndDownloadsIt() throws Exception {
        ServerSession.signIn("tester", "secret123");
        // 999 is a version that the server no longer lists, so the newest is shown
        SystemUpgradeActivity activity = Robolectric.buildActivity(SystemUpgradeActivity.class,
                withIds(SystemUpgradeActivity.class, 1, 999)).setup().get();
        // btn_update turns enabled only once the firmware answer has arrived, which makes it a
        // signal that the screen is filled.
        ServerSession.await(() -> activity.findViewById(R.id.btn_update).isEnabled());
        assertEquals("发现固件新版本: 1.1.0", text(activity.getWindow().getDecorView(), R.id.version_name));
        assertEquals("发布时间: 2024-06-15", text(activity.getWindow().getDecorView(), R.id.release_date));
        LinearLayout logs = activity.findViewById(R.id.ll_update_logs);
        assertEquals(2, logs.getChildCount());
        assertEquals("修复串口偶发超时", logLine(logs, 0, R.id.tv_log_note));
        assertEquals("缩短启动时间", logLine(logs, 1, R.id.tv_log_note));

        // The intent carries 102, the id of the version now shown, not the 999 the screen was
        // opened with.
        activity.findViewById(R.id.btn_other_versions).performClick();
        assertEquals(withIds(VersionSelectionActivity.class, 1, 102).toUri(0),
                shadowOf(activity).getNextStartedActivity().toUri(0));

        activity.findViewById(R.id.btn_update).performClick();
        // MainActivity starts only after the download finishes, so the test waits with peek, which
        // leaves the intent in place for getNextStartedActivity below.
        ServerSession.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(withIds(MainActivity.class, 1, 102).toUri(0),
                shadowOf(activity).getNextStartedActivity().toUri(0));
        // What MainActivity will write is the Intel HEX text, decrypted.
        HexManager.getInstance().getHexBytesById(102, bytes ->
                assertTrue(new String(bytes, StandardCharsets.UTF_8).startsWith(":030000000200807B\n")));
    }

    @Test
    public void noFirmwareDisablesBothButtons() throws Exception {
        ServerSession.signIn("tester", "secret123");
        SystemUpgradeActivity activity = Robolectric.buildActivity(SystemUpgradeActivity.class,
                new Intent().putExtra("deviceTypeId", 2)).setup().get();
        // The dialog is shown only after the empty answer arrives, so the test waits for it before
        // reading its message.
        ServerSession.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("该设备暂无可升级的固件", text(dialog.getWindow().getDecorView(), android.R.id.message));
        assertEquals("暂无可用固件版本", text(activity.getWindow().getDecorView(), R.id.version_name));
        assertFalse(activity.findViewById(R.id.btn_update).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_other_versions).isEnabled());
    }

    @Test
    public void versionListShowsTheNotesOfTheSelectedOneAndUpgradesToIt() throws Exception {
        ServerSession.signIn("tester", "secret123");
        // hexId 102 selects the newest version at start, which is why the log title first names
        // V1.1.0.
        VersionSelectionActivity activity = Robolectric.buildActivity(VersionSelectionActivity.class,
                withIds(VersionSelectionActivity.class, 1, 102)).setup().get();
        ListView list = activity.findViewById(R.id.lv_versions);
        ServerSession.await(() -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
        // Rows come newest first: position 0 is 1.1.0 and position 1 is 1.0.0.
        View newest = list.getAdapter().getView(0, null, list);
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("1.1.0", text(newest, R.id.tv_version));
        assertEquals("2024-06-15", text(newest, R.id.tv_release_date));
        assertEquals("1.0.0", text(older, R.id.tv_version));
        assertEquals("更新日志 V1.1.0", text(activity.getWindow().getDecorView(), R.id.log_title));

        // Tapping a row's container only selects it, which replaces the log title and the notes;
        // it starts no screen.
        older.findViewById(R.id.item_container).performClick();
        assertEquals("更新日志 V1.0.0", text(activity.getWindow().getDecorView(), R.id.log_title));
        LinearLayout logs = activity.findViewById(R.id.ll_update_logs);
        assertEquals(1, logs.getChildCount());
        assertEquals("首个正式版本", logLine(logs, 0, R.id.tv_log_content));

        // The row's own upgrade button goes back to the firmware screen with that row's id, 101.
        older.findViewById(R.id.btn_upgrade).performClick();
        assertEquals(withIds(SystemUpgradeActivity.class, 1, 101).toUri(0),
                shadowOf(activity).getNextStartedActivity().toUri(0));
    }
}
