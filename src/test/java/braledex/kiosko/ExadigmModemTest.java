/*
 * Tests the gw_exadigm bridge against a local server socket that plays the terminal, and caller ID
 * from a USB modem whose serial traffic ModemShadow records and feeds. The modem tests plug the
 * device before start(), answer Main's permission request by broadcast, then push modem lines.
 * They wait for modem_event URLs or log lines by polling, because those answers come from another
 * thread.
 */
package braledex.kiosko;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import stubs.ModemShadow;

/** The Exadigm terminal through gw_exadigm, and caller ID from the USB modem. */
public class ExadigmModemTest extends AppTest {
    @Override
    void start() {
        // ModemShadow's state is static, so it is cleared before each start; otherwise commands
        // from an earlier test would show up in this test's asserts.
        ModemShadow.reset();
        super.start();
    }

    @Test
    public void exadigmSendsALineAndHandsOnTheReply() throws Exception {
        start();
        Exadigm exadigm = (Exadigm) shadowOf(view).getJavascriptInterface("gw_exadigm");
        String[] request = new String[1];
        int port;
        try (ServerSocket terminal = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = terminal.getLocalPort();
            // The fake terminal accepts one connection, reads one line as the request and answers
            // one line. Errors are swallowed, so a send that never arrives shows up as request[0]
            // staying null.
            Thread thread = new Thread(() -> {
                try (Socket s = terminal.accept()) {
                    request[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    new PrintWriter(s.getOutputStream(), true).println("APPROVED 'A1'");
                } catch (Exception e) {
                }
            });
            thread.start();
            exadigm.send("127.0.0.1:" + port, "SALE 1250");
            // Joining ensures request[0] is written before the assert reads it, and that the reply
            // was sent before the socket closes.
            thread.join();
        }
        assertEquals("SALE 1250", request[0]);

        exadigm.send("127.0.0.1:" + port, "SALE 1250"); // nothing listens now, and the first event has not run
        // The first send's reply reaches the page with its quotes escaped as \' inside the
        // JavaScript string. The second send, with nothing listening, gives the text null.
        assertEquals("javascript:gw_exadigm_event('APPROVED \\'A1\\'')", nextUrl());
        assertEquals("javascript:gw_exadigm_event('null')", lastUrl());
    }

    /** a modem on USB with bulk IN and OUT endpoints, plugged in before the app starts */
    static UsbDevice plug(int vendor, int product) {
        // Interface class 2 with two endpoints of type 2 (bulk) and 64-byte packets. In USB the
        // 0x80 bit of an endpoint address marks IN, so 0x81 reads from the modem and 0x01 writes
        // to it.
        UsbInterface usb = new UsbInterface(0, 0, null, 2, 0, 0);
        usb.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 100);
        configuration.setInterfaces(new UsbInterface[] { usb });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 2, 0, 0, null, "modem", "1.0",
                new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The second argument marks the device as already permitted in the shadow manager. The
        // tests still answer Main's request through permission().
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** the system's answer to Modem's permission request */
    void permission(UsbDevice device, boolean granted) {
        // The action string must be the one Main registers its receiver for. idle() then runs the
        // receiver and whatever it posts.
        main.sendBroadcast(new Intent("ACTION_USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = ModemShadow.class)
    public void callerIdBlocksReachThePage() throws Exception {
        // A vendor and product that Main accepts, unlike 1234/5678 in the last test.
        UsbDevice device = plug(1394, 4937);
        start();
        permission(device, true);
        // Once permission is granted, Main sends exactly these three commands, in this order.
        assertEquals(Arrays.asList("ATZ", "AT#CID=1", "AT+VCID=1"), ModemShadow.commands);

        // A caller-ID block as the modem sends it, CRLF-framed KEY = value lines. The page gets
        // the pairs joined with | and with the spaces around = removed.
        ModemShadow.line("\r\nDATE = 0321\r\nTIME = 1230\r\nNMBR = 5551234567\r\nNAME = JOHN DOE\r\n");
        assertEquals("javascript:modem_event('DATE=0321|TIME=1230|NMBR=5551234567|NAME=JOHN DOE')",
                awaitPage("javascript:modem_event('DATE=0321|TIME=1230|NMBR=5551234567|NAME=JOHN DOE')"));
        // A shorter block gives only its own fields, so nothing from the earlier block (TIME,
        // NAME) carries over.
        ModemShadow.line("\r\nDATE = 0322\r\nNMBR = 5550000\r\n");
        assertEquals("javascript:modem_event('DATE=0322|NMBR=5550000')", awaitPage("javascript:modem_event('DATE=0322|NMBR=5550000')"));

        // The log length is taken first, so the search covers only lines written after this point.
        int from = Main.log.length();
        ModemShadow.line("\r\nRING\r\n");
        for (int i = 0; i < 100 && !Main.log.substring(from).contains("modem - [RING]"); i++) Thread.sleep(50);
        assertTrue(Main.log.substring(from).contains("modem - [RING]"));
        // RING is only logged; the page still holds the last caller-ID block.
        assertEquals("javascript:modem_event('DATE=0322|NMBR=5550000')", lastUrl());
    }

    @Test
    @Config(shadows = ModemShadow.class)
    public void refusedOrUnsupportedModemGetsNoCommands() {
        plug(1234, 5678);
        start();
        // For an unaccepted vendor/product Main registers no permission receiver at all.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("ACTION_USB_PERMISSION")));
        // Destroyed here so the second start builds a new activity; the @After hook then destroys
        // that one.
        controller.destroy();

        UsbDevice device = plug(1150, 10386);
        int from = Main.log.length();
        start();
        // A refused permission is logged, and the modem gets no commands.
        permission(device, false);
        assertTrue(Main.log.substring(from).contains("modem - permission not granted"));
        assertEquals(Arrays.asList(), ModemShadow.commands);
    }
}
