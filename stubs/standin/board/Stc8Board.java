/*
 * Stand-in for the STC8 board and its USB serial adapter, for Robolectric: a CDC-ACM
 * UsbDevice that plugIn adds to the host's UsbManager, with a simulated STC8 chip (Stc8Chip)
 * behind it. Its transfers reach the chip through ShadowBoardConnection. It takes the place of
 * hardware that these machines lack; it is not part of the app.
 */
package board;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import static org.robolectric.Shadows.shadowOf;

public class Stc8Board {
    private static Stc8Board plugged;
    private final Stc8Chip chip = new Stc8Chip();
    private final UsbDevice device;

    public Stc8Board() {
        // Interface 0: CDC communication (ACM) with its notification endpoint; interface 1: CDC
        // data with bulk OUT 0x02 and bulk IN 0x81.
        UsbInterface control = new UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CDC", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{control, data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Board", "STC8 USB serial", "1.00", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** The board whose adapter is plugged in, or null. */
    static Stc8Board plugged() {
        return plugged;
    }

    public UsbDevice device() {
        return device;
    }

    public Stc8Chip chip() {
        return chip;
    }

    /** Plugs the adapter in, without permission yet, as the system tells apps. */
    public Stc8Board plugIn(Context context) {
        plugged = this;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return this;
    }

    public void unplug(Context context) {
        plugged = null;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
