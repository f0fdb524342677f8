package braledex.kiosko;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.TimeUnit;

/** The app as it starts (this test class is also how the app is started here). */
public class MainTest extends AppTest {
    static final String URL = "http://127.0.0.1:8081/kiosko/";

    /** starts Main as the system does, with ip saved in the preferences (none for null) */
    void start(String ip) {
        // The preference must be in place before start(), since Main reads it while starting.
        if (null != ip)
            RuntimeEnvironment.getApplication().getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).edit().putString("ip", ip).commit();
        start();
    }

    /** waits until the WebSocket server listens on 8080; closes its probe without TIME_WAIT */
    static void awaitServer() throws Exception {
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", 8080)) {
                probe.setSoLinger(true, 0);
                return;
            } catch (ConnectException e) {
                // Retries every 50 ms; after 100 sleeps (about 5 s) the next refusal is rethrown.
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void savedIpLoadsItsUrlAndPageStartDismissesProgress() {
        start("127.0.0.1");
        assertEquals(URL, lastUrl());
        // Main applies its HIDDEN system-UI flags to the WebView.
        assertEquals(Main.HIDDEN, view.getSystemUiVisibility());
        assertSame(main.progress, ShadowDialog.getLatestDialog()); // no setup dialog
        assertTrue(main.progress.isShowing());
        // Called by hand because the WebView here never really starts loading. Starting the page
        // is what dismisses the progress dialog.
        shadowOf(view).getWebViewClient().onPageStarted(view, URL, null);
        assertFalse(main.progress.isShowing());
    }

    @Test
    public void setupDialogSavesTheIpAndLoadsItsUrl() {
        // Logged before Main exists, so the dialog's log view is shown to include earlier lines.
        Main.log("before the setup");
        start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Kiosko " + BuildConfig.VERSION_NAME, shadowOf(dialog).getTitle().toString());
        // While the setup dialog is up, nothing is loaded.
        assertNull(shadowOf(view).getLastLoadedUrl());

        EditText ip = dialog.findViewById(R.id.ip);
        assertEquals("", ip.getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.log)).getText().toString().contains("before the setup\n"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // empty: nothing happens
        assertNull(lastUrl());
        assertNull(main.getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).getString("ip", null));

        // Surrounding spaces are trimmed before the ip is saved and the URL is built.
        ip.setText(" 127.0.0.1 ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(URL, lastUrl());
        assertEquals("127.0.0.1", main.getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).getString("ip", null));
    }

    @Test
    public void longPressShowsSetupButtonForThreeSeconds() {
        start("127.0.0.1");
        View setup = main.findViewById(R.id.setup);
        assertEquals(View.GONE, setup.getVisibility());
        shadowOf(view).getOnLongClickListener().onLongClick(view); // WebView's own performLongClick goes to its engine
        assertEquals(View.VISIBLE, setup.getVisibility());
        // Advancing the looper clock by 3 s runs the delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, setup.getVisibility());

        shadowOf(view).getOnLongClickListener().onLongClick(view);
        // Shown again, the button opens the setup dialog prefilled with the saved ip.
        setup.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.ip)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dismiss after the negative button is posted, so idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reloadLoadsTheSavedUrlAgain() {
        start("127.0.0.1");
        // A different page first, so reload's load shows up as a new last URL.
        view.loadUrl("about:blank");
        ((Main) shadowOf(view).getJavascriptInterface("kiosko")).reload();
        assertEquals(URL, lastUrl());
    }

    @Test
    public void webSocketMessageReachesThePage() throws Exception {
        start("127.0.0.1");
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:8080")) {
            // The quotes in the message check that ' reaches the javascript: URL escaped as \'.
            public void onOpen(ServerHandshake handshake) { send("order 'A1' ready"); }
            public void onMessage(String message) {}
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception ex) {}
        };
        // Connecting only once the server listens keeps connectBlocking from failing on a refused
        // port.
        awaitServer();
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        try {
            String expected = "javascript:notifi_event('order \\'A1\\' ready')";
            assertEquals(expected, awaitPage(expected));
        } finally {
            // A reset close leaves no TIME_WAIT on port 8080 for later tests.
            client.getSocket().setSoLinger(true, 0);
            client.getSocket().close();
        }
    }

    @Test
    public void destroyStopsTheServerAndUnbindsTheService() throws Exception {
        start("127.0.0.1");
        awaitServer();
        controller.destroy();
        // Cleared so the @After hook does not destroy the activity a second time.
        controller = null;
        try {
            // A refused connection shows that the server socket was closed.
            new Socket("127.0.0.1", 8080).close();
            fail("port 8080 still open");
        } catch (ConnectException expected) {
        }
        Application application = (Application) main.getApplicationContext();
        // The connection Main bound, kept in main.conn, is among the unbound ones.
        assertTrue(shadowOf(application).getUnboundServiceConnections().contains(main.conn));
    }
}
