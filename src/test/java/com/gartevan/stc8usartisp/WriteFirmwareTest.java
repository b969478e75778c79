/*
 * Exercises firmware writing end to end. The FirmwareServer returned by ServerSession.signIn sets
 * this device's upgrade allowance, and Stc8Board attaches a USB adapter to the Robolectric
 * UsbManager. Each test then walks SystemUpgradeActivity and MainActivity by clicking views and
 * dialog buttons. ShadowPermissionRequest keeps the PendingIntent of a USB permission request, so
 * systemAnswers can later deliver the system's reply. The flow is asynchronous: await hands each
 * condition to ServerSession.await with a limit of 20, and idle drains the main looper so posted
 * UI work has run before the next assertion. Tests finish by checking dialogs, log lines, chip
 * fields, the clipboard or the board's flash.
 */
package com.gartevan.stc8usartisp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gartevan.stc8usartisp.managers.HexManager;
import com.gartevan.stc8usartisp.managers.USBPermissionManager;
import com.gartevan.stc8usartisp.services.ClientService;
import com.gartevan.stc8usartisp.services.SessionManager;
import com.gartevan.stc8usartisp.ui.ProgressPanel;
import com.gartevan.stc8usartisp.ui.SerialDeviceSelector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import board.ShadowBoardConnection;
import board.Stc8Board;
import server.FirmwareServer;

/** The write-firmware job (JOBS.md 5, 6 and 11) against the board and firmware server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBoardConnection.class, WriteFirmwareTest.ShadowPermissionRequest.class})
public class WriteFirmwareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private final Stc8Board board = new Stc8Board();
    private FirmwareServer server;
    // The device id that SessionManager reports for this app; grantUpgrades records each test's
    // allowance under it.
    private String mid;

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each test starts signed in as tester and then sets its own
        // allowance through mid.
        server = ServerSession.signIn("tester", "secret123");
        mid = SessionManager.getDeviceUniqueId(app);
    }

    /** On a narrow screen with a large font, where text is measured and the chip panel's lines wrap. */
    @Test
    @Config(qualifiers = "w320dp", fontScale = 2.0f)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void writesFirmwareIntoTheBoardFromTheUpdateButton() throws Exception {
        // One upgrade is granted to this device before the board is attached.
        server.grantUpgrades(mid, 1);
        board.plugIn(app);
        // the server last saw this chip with 1.0.0
        boolean[] recorded = new boolean[1];
        // The uid matches the Chip UID the board reports at the end, and 101 is a different hex id
        // from the 102 written later. recorded flips only when the report succeeds.
        new ClientService(Robolectric.buildActivity(Activity.class).get())
                .updateHex("0F1E2D3C4B5A69", 101, (s, r) -> recorded[0] = s);
        await(() -> recorded[0]);
        SystemUpgradeActivity upgrade = Robolectric.buildActivity(SystemUpgradeActivity.class,
                new Intent(app, SystemUpgradeActivity.class).putExtra("deviceTypeId", 1)).setup().get();
        // The version label fills in asynchronously, once the firmware list has loaded.
        TextView versionName = upgrade.findViewById(R.id.version_name);
        await(() -> versionName.getText().toString().contains("1.1.0"));
        upgrade.findViewById(R.id.btn_update).performClick();
        // MainActivity is built from the intent that the update button started, so it receives the
        // extras SystemUpgradeActivity put in; await returns that intent once it is no longer
        // null.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                await(() -> shadowOf(upgrade).getNextStartedActivity())).setup().get();
        idle();

        Spinner ports = ((SerialDeviceSelector) main.findViewById(R.id.serialDeviceSelector)).getSpinner();
        // The selector lists the attached board's device at port 0 with no further step.
        assertEquals("设备: /dev/bus/usb/001/002, 端口: 0", ports.getSelectedItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_state_on).getVisibility());
        Button auth = main.findViewById(R.id.btn_authUsb);
        // The first permission request is denied: the dialog is confirmed, the system answers
        // false, and no success toast may follow. The second request is granted, which changes the
        // button's label and turns its background green.
        auth.performClick();
        clickDialog("请求USB权限");
        systemAnswers(board.device(), false);
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("已获取设备"));
        auth.performClick();
        clickDialog("请求USB权限");
        systemAnswers(board.device(), true);
        assertEquals("已授权-USB权限", auth.getText().toString());
        assertEquals(Color.parseColor("#22c55e"), ((ColorDrawable) auth.getBackground()).getColor());

        Button start = main.findViewById(R.id.btn_start_upgrade);
        // Start first shows a confirmation dialog. Once it is confirmed, the button stays disabled
        // until the run ends.
        start.performClick();
        clickDialog("提醒");
        assertFalse(start.isEnabled());
        // Restarting the chip lets it answer the handshake. Without it the run fails, as
        // reportsEntryErrorWhenNoChipAnswers shows.
        board.chip().restart();
        await(() -> "升级完成".equals(dialogText(R.id.alertTitle)));
        assertTrue(start.isEnabled());

        // The success message names the old and new versions. Progress must reach 100 and the
        // button text must return to its start label.
        assertEquals("新固件写入成功，版本1.0.0升级至1.1.0，请稍后断开设备。", dialogText(android.R.id.message));
        assertEquals("开始升级", start.getText().toString());
        assertEquals(100, ((ProgressPanel) main.findViewById(R.id.progressPanel)).getProgress());
        String log = text(main, R.id.log_text);
        // Each ISP step must have left its success line in the log; the step is passed as the
        // assertion message so a failure names it.
        for (String step : new String[]{"握手成功", "获得设备信息成功", "波特率匹配完成", "设置波特率成功",
                "检查波特率成功", "擦除旧固件成功", "固件写入操作完成"}) {
            assertTrue(step, log.contains(step));
        }
        // The chip fields must show what the board's chip reports, including the uid sent earlier
        // with updateHex.
        assertEquals("Chip Code:F784", text(main, R.id.chip_code));
        assertEquals("Chip Fosc:24000000", text(main, R.id.chip_fosc));
        assertEquals("FW Version:7.2.5b", text(main, R.id.chip_fwVersion));
        assertEquals("Chip UID:0F1E2D3C4B5A69", text(main, R.id.chip_uid));
        // Finally, every data byte of hex 102 must be in the chip's flash.
        assertFlashHolds(board.chip().flash());
    }

    @Test
    public void refusesWithoutUpgradesLeftAndCopiesTheKey() throws Exception {
        // With no upgrades left, start leads to an error dialog instead of the confirmation.
        server.grantUpgrades(mid, 0);
        MainActivity main = openMainWithGrantedBoard();

        main.findViewById(R.id.btn_start_upgrade).performClick();
        await(() -> "操作错误".equals(dialogText(R.id.alertTitle)));
        String message = dialogText(android.R.id.message);
        clickDialog("操作错误");

        // Confirming the error dialog puts a key on the clipboard. The message must quote that
        // same key, and flash byte 0 must still read 0xFF, so nothing was written.
        String key = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertFalse(key.isEmpty());
        assertTrue(message, message.contains("密钥 " + key + " 给客服"));
        assertEquals(0xFF, board.chip().flash()[0] & 0xFF);
    }

    @Test
    public void reportsEntryErrorWhenNoChipAnswers() throws Exception {
        server.grantUpgrades(mid, 1);
        MainActivity main = openMainWithGrantedBoard();
        Button start = main.findViewById(R.id.btn_start_upgrade);

        start.performClick();
        clickDialog("提醒");
        // the chip is never restarted, so its boot loader stays silent through chipDetect's 2047 tries
        await(() -> start.getText().toString().equals("传输中..."));
        // This wait uses a limit of 300 instead of await's 20, because detection has to run out
        // its tries before the button returns to its start label.
        ServerSession.await(() -> start.getText().toString().equals("开始升级"), 300);

        assertTrue(text(main, R.id.log_text).contains("进入MCU发生错误"));
    }

    @Test
    public void followsAttachAndDetachOfTheAdapter() throws Exception {
        MainActivity main = openMain();
        Button auth = main.findViewById(R.id.btn_authUsb);
        // With no board attached, the auth button starts disabled. Attaching and then detaching
        // the adapter, each followed by idle, must flip both buttons and switch which state panel
        // is visible.
        assertFalse(auth.isEnabled());

        board.plugIn(app);
        idle();
        assertTrue(auth.isEnabled());
        assertTrue(main.findViewById(R.id.btn_start_upgrade).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_state_on).getVisibility());

        board.unplug(app);
        idle();
        assertFalse(auth.isEnabled());
        assertFalse(main.findViewById(R.id.btn_start_upgrade).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_state_close).getVisibility());
    }

    @Test
    public void usbPermissionManagerReportsNoDeviceThenTheGrant() throws Exception {
        List<String> heard = new ArrayList<>();
        // A bare AppCompatActivity hosts the manager, so only USBPermissionManager's own behaviour
        // is under test.
        USBPermissionManager manager = new USBPermissionManager(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        manager.setListener(new USBPermissionManager.USBPermissionListener() {
            public void onPermissionGranted(UsbDevice device) { heard.add("granted " + device.getDeviceName()); }
            public void onPermissionDenied() { heard.add("denied"); }
            public void onNoDeviceFound() { heard.add("none"); }
        });

        // With nothing attached, the first check shows a toast and calls onNoDeviceFound. After
        // the board is attached, the second check asks through a dialog, and the granted reply
        // reaches onPermissionGranted with the device's name.
        manager.checkAndRequestUsbPermission();
        assertEquals("未检测到任何USB设备", ShadowToast.getTextOfLatestToast());
        board.plugIn(app);
        manager.checkAndRequestUsbPermission();
        clickDialog("请求USB权限");
        systemAnswers(board.device(), true);

        assertEquals(List.of("none", "granted /dev/bus/usb/001/002"), heard);
        assertTrue(manager.checkUsbPermission());
        manager.destroy();
    }

    @Test
    public void titleTapsLogsAndUpgradesLeftWarning() throws Exception {
        server.grantUpgrades(mid, 0);
        MainActivity main = openMain();
        // With zero upgrades, opening MainActivity must show the low-upgrades warning toast.
        await(() -> "提醒：升级次数不足".equals(ShadowToast.getTextOfLatestToast()));

        Button start = main.findViewById(R.id.btn_start_upgrade);
        // Ten taps on the title set isTestState, which leaves the start button enabled despite no
        // upgrades left.
        for (int tap = 0; tap < 10; tap++) {
            main.findViewById(R.id.logoTitle).performClick();
        }
        assertTrue(main.isTestState);
        assertTrue(start.isEnabled());

        // Copy puts the log on the clipboard with entries numbered from [001]. Clear then replaces
        // the log with a single line.
        main.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                .startsWith("[001] 检查并列出所有可用的USB串口设备\n"));
        main.findViewById(R.id.btn_clear).performClick();
        assertEquals("日志已清空\n", text(main, R.id.log_text));
    }

    /** MainActivity as SystemUpgradeActivity starts it for firmware 1.1.0 of device type 1. */
    private MainActivity openMain() {
        // hexId 102 is the image that assertFlashHolds checks; idle lets work posted during setup
        // finish before the caller asserts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("deviceTypeId", 1).putExtra("hexId", 102)).setup().get();
        idle();
        return main;
    }

    // The device is recorded as already permitted before MainActivity opens, so no permission
    // dialog gets in the way and start is enabled at once.
    private MainActivity openMainWithGrantedBoard() {
        board.plugIn(app);
        shadowOf(usbManager).addOrUpdateUsbDevice(board.device(), true);
        MainActivity main = openMain();
        assertTrue(main.findViewById(R.id.btn_start_upgrade).isEnabled());
        return main;
    }

    /** The system's side of a USB permission request: it keeps the PendingIntent that the app hands in. */
    @Implements(UsbManager.class)
    public static class ShadowPermissionRequest extends ShadowUsbManager {
        /**
         * Static so the test, which reaches this shadow only through its class, can send it. It
         * holds the latest request, and the next request overwrites it.
         */
        static PendingIntent asked;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            asked = pi;
        }
    }

    /** What the system's permission dialog does when the user answers: the grant, then the app's PendingIntent filled in. */
    private void systemAnswers(UsbDevice device, boolean granted) throws Exception {
        // The grant is recorded in the UsbManager shadow before the PendingIntent is sent, so
        // whatever the intent reaches already finds the permission in place. The intent carries
        // the device and the granted flag, and idle lets the receiving code run.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, granted);
        ShadowPermissionRequest.asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    /** Every byte that the Intel HEX image's data records give is in the flash. */
    private static void assertFlashHolds(byte[] flash) {
        // A one-element array catches the callback's bytes. hex[0] is read right after the call,
        // so the bytes must have arrived by the time getHexBytesById returns.
        byte[][] hex = new byte[1][];
        HexManager.getInstance().getHexBytesById(102, bytes -> hex[0] = bytes);
        // In each record, ':' is followed by the byte count at 1–3, the address at 3–7, the type
        // at 7–9 and the data from 9, two hex digits per byte. Only type 00 records are compared:
        // ":02010000ABCD85" gives 2 bytes, AB CD, at 0x100. A trailing '\r' on CRLF lines doesn't
        // shift these offsets.
        for (String line : new String(hex[0], StandardCharsets.US_ASCII).split("\n")) {
            int length = Integer.parseInt(line.substring(1, 3), 16);
            int address = Integer.parseInt(line.substring(3, 7), 16);
            if (line.startsWith("00", 7)) {
                byte[] data = new byte[length];
                for (int i = 0; i < length; i++) {
                    data[i] = (byte) Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16);
                }
                byte[] written = new byte[length];
                System.arraycopy(flash, address, written, 0, length);
                assertArrayEquals(line, data, written);
            }
        }
    }

    // Waits for a showing dialog with this title, presses its positive button, then idles so that
    // whatever the click posted has run.
    private static void clickDialog(String title) throws Exception {
        await(() -> title.equals(dialogText(R.id.alertTitle)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null both when no dialog exists and when the latest one has been dismissed, so a
        // wait on a title ends only while that dialog is on screen.
        TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Returns what ServerSession.await returns, which lets a wait on a getter hand back the value
    // it waited for.
    private static <T> T await(Supplier<T> condition) {
        return ServerSession.await(condition, 20);
    }
}
