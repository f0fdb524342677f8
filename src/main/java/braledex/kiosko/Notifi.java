/*
 * Runs a WebSocket server on port 8080 and hands each text message from any client to the page's
 * notifi_event function, escaped with Main.js. Opening and closing connections has no effect, and
 * errors are only logged.
 */
package braledex.kiosko;

import android.webkit.WebView;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Notifi extends WebSocketServer {

	WebView view;
	
        public Notifi(WebView _view) {
            // Giving only a port binds the wildcard address, so clients can connect on every
            // interface.
            super(new InetSocketAddress(8080));
            view = _view;
        }

        @Override
        public void onStart() {
            Main.log("notifi - start " + getAddress().toString());
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, final String message) {
        	Main.log("notifi - message " + message);
        	// onMessage runs on the server's thread, so the WebView call is posted to the UI
        	// thread.
        	view.post(new Runnable(){
				public void run(){
					view.loadUrl("javascript:notifi_event('"+Main.js(message)+"')");
			}});
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        	Main.log("notifi - error " + ex.getMessage());
        }
}
