/*
 * Stand-in for the USB link to the STC8 board: a Robolectric shadow of
 * UsbDeviceConnection that carries the adapter's control and bulk transfers to the simulated chip
 * of the board that is plugged in. Robolectric's own shadow blocks until a read is full, so it
 * can't serve a serial port. Used with @Config(shadows = ShadowBoardConnection.class).
 */
package board;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowBoardConnection {
    private static final int SET_LINE_CODING = 0x20;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return Stc8Board.plugged() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return Stc8Board.plugged() != null;
    }

    /** Takes the CDC SET_LINE_CODING request: rate (4 bytes, little-endian), stop bits, parity, data bits. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        Stc8Board board = Stc8Board.plugged();
        if (board == null || requestType != 0x21 || request != SET_LINE_CODING || length != 7) {
            return -1;
        }
        int baud = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
        board.chip().setHostLineCoding(baud, buffer[6], buffer[5]);
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /** OUT goes to the chip at once; IN gives what the chip sent, waiting up to timeout ms, else -1. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Stc8Board board = Stc8Board.plugged();
        if (board == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            board.chip().fromHost(buffer, offset, length);
            return length;
        }
        // The chip answers while the host writes, so what is not there now comes no sooner
        // than the timeout.
        int count = board.chip().toHost(buffer, offset, length);
        if (count == 0) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                return -1;
            }
            count = board.chip().toHost(buffer, offset, length);
        }
        return count > 0 ? count : -1;
    }
}
