package braledex.kiosko;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.math.BigInteger;

import stubs.AudioShadow;
import stubs.SmsGateway;
import stubs.WoyouService;

/** Printers, customer display, SMS, device id and beep through the kiosko bridge. */
public class KioskoTest extends AppTest {
    Main kiosko;
    WoyouService sunmi = new WoyouService();

    @Before
    public void startWithSunmi() {
        // Robolectric hands sunmi to any bindService for this component, so it must be registered
        // before start() binds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), sunmi);
        start();
        kiosko = (Main) shadowOf(view).getJavascriptInterface("kiosko");
        // Runs the posted service-connection work, so the printer is set up (font size 27.5)
        // before each test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sunmiPrinterAndDisplay() {
        assertEquals(27.5f, sunmi.fontSize, 0);
        kiosko.print("sunmi", "Receipt 42\n");
        assertEquals("Receipt 42\n", sunmi.paper.toString());
        // lcd_op maps init, on, off, clear to commands 1 to 4. The stub keeps only the last
        // command, so it is checked after each call.
        int[] commands = { 1, 2, 3, 4 };
        String[] actions = { "init", "on", "off", "clear" };
        for (int i = 0; i < actions.length; i++) {
            kiosko.lcd_op("sunmi", actions[i]);
            assertEquals(commands[i], sunmi.lcd);
        }
        kiosko.lcd_text("sunmi", "Total 12.50");
        assertEquals("Total 12.50", sunmi.lcdText);

        kiosko.print("127.0.0.1", "elsewhere"); // nothing listens on 9100 here: returns quietly
        // Targets other than sunmi never reach the stub, so its paper, command and text stay as
        // last set.
        kiosko.lcd_op("display", "on");
        kiosko.lcd_text("display", "elsewhere");
        assertEquals("Receipt 42\n", sunmi.paper.toString());
        assertEquals(4, sunmi.lcd);
        assertEquals("Total 12.50", sunmi.lcdText);
    }

    @Test
    public void networkPrinterGetsTheText() throws Exception {
        // Port 9100 must be free on the machine. The backlog holds Main's connection until accept
        // is called.
        try (ServerSocket printer = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"))) {
            kiosko.print("127.0.0.1", "Receipt 42");
            try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                // readAllBytes returns only once Main closes the socket, so this also checks that
                // the connection is closed. A newline is appended to the text.
                assertEquals("Receipt 42\n", new String(in.readAllBytes()));
            }
        }
    }

    @Test
    public void smsThroughTheGateway() throws Exception {
        SmsGateway gateway = new SmsGateway();
        try {
            // Main.nexmo is a static URL, pointed at the local gateway for these calls.
            Main.nexmo = gateway.url();
            kiosko.sms("212-555-0100", "Order 12 & 13 ready");
            // 212-555-0100 is sent as 12125550100, with a 1 put before the ten digits. The event
            // carries number:status, here the gateway's 0.
            assertEquals("javascript:sms_event('12125550100:0')", lastUrl());
            assertArrayEquals(new String[] { "12125550100", "Order 12 & 13 ready" }, gateway.messages.get(0));

            kiosko.sms("555-0100", "short");
            kiosko.sms("(333) 555-0100", "bogus area code"); // before the first one's event has run
            // Both numbers come back as InvalidPhoneNumber: the seven digits 5550100 as they are,
            // and (333) 555-0100 as 13335550100. The gateway records no message for either.
            assertEquals("javascript:sms_event('5550100:InvalidPhoneNumber')", nextUrl());
            assertEquals("javascript:sms_event('13335550100:InvalidPhoneNumber')", lastUrl());
            assertEquals(1, gateway.messages.size());

            // Without api_secret in the URL the gateway answers status 2.
            Main.nexmo = gateway.url().replace("api_secret=secret&", "");
            kiosko.sms("212-555-0100", "no secret");
            assertEquals("javascript:sms_event('12125550100:2')", lastUrl());
        } finally {
            gateway.stop();
        }
        kiosko.sms("212-555-0100", "gateway gone");
        // With the gateway stopped the connection fails, and the status becomes the exception's
        // simple class name.
        assertEquals("javascript:sms_event('12125550100:ConnectException')", lastUrl());
    }

    @Test
    public void muidIsMacAndAddressOfARealInterface() throws Exception {
        String muid = kiosko.muid();
        if (null != muid) { // a machine may have no interface with a MAC
            // Twelve uppercase hex digits of the MAC, a |, then an IPv4 address.
            assertTrue(muid, muid.matches("[0-9A-F]{12}\\|\\d+\\.\\d+\\.\\d+\\.\\d+"));
            NetworkInterface intf = NetworkInterface.getByInetAddress(InetAddress.getByName(muid.split("\\|")[1]));
            assertFalse(intf.isLoopback());
            // %012X of the unsigned BigInteger pads the hardware address to 12 digits, keeping
            // leading zero bytes.
            assertEquals(String.format("%012X", new BigInteger(1, intf.getHardwareAddress())), muid.split("\\|")[0]);
        }
        // A second call gives the same value, null included.
        assertEquals(muid, kiosko.muid());
    }

    @Test
    @Config(shadows = AudioShadow.class)
    public void beepPlaysTheClick() {
        kiosko.beep();
        AudioShadow audio = Shadow.extract(main.getSystemService(Context.AUDIO_SERVICE));
        // Exactly one effect is played, and it is the key click.
        assertEquals(1, audio.effects.size());
        assertEquals(AudioManager.FX_KEY_CLICK, (int) audio.effects.get(0));
    }
}
