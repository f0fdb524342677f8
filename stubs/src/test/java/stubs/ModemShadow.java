/*
 * Stand-in for a USB caller-ID modem (a device), for tests: a Robolectric shadow of UsbDeviceConnection
 * that acts as a Hayes modem on the bulk endpoints. It echoes each command and answers OK for ATZ and
 * AT+VCID=1 (not the first caller-ID command that Modem tries), ERROR for any other; it delivers what a
 * test hands it as the phone line (RING, caller-ID blocks).
 */
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(UsbDeviceConnection.class)
public class ModemShadow {
    static final List<String> ACCEPTED = Arrays.asList("ATZ", "AT+VCID=1");
    public static final List<String> commands = new ArrayList<>();
    static final StringBuilder input = new StringBuilder(); // what the modem has to send, ASCII

    /** the phone line brings data */
    public static synchronized void line(String data) {
        input.append(data);
    }

    /** a new modem with nothing on the line */
    public static synchronized void reset() {
        commands.clear();
        input.setLength(0);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        synchronized (ModemShadow.class) {
            if (UsbConstants.USB_DIR_OUT == endpoint.getDirection()) {
                String command = new String(buffer, 0, length).trim();
                commands.add(command);
                input.append(command).append('\r').append(ACCEPTED.contains(command) ? "\r\nOK\r\n" : "\r\nERROR\r\n");
                return length;
            }
            int n = Math.min(length, input.length());
            // This returns -1 at once and ignores the timeout, whereas
            // UsbDeviceConnection.bulkTransfer waits up to the timeout for data before it fails.
            if (0 == n) return -1; // nothing came before the timeout
            System.arraycopy(input.substring(0, n).getBytes(), 0, buffer, 0, n);
            input.delete(0, n);
            return n;
        }
    }
}
