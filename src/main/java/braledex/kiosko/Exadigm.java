/*
 * Gives the page's JavaScript a one-shot TCP exchange: send() connects to "host:port", writes one
 * line, reads one line back and passes that reply to the page's gw_exadigm_event function. The
 * socket work runs on the thread that called the bridge. The WebView call is posted to the UI
 * thread, and the shared result field is copied first.
 */
package braledex.kiosko;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Exadigm {
    WebView view;
    String result;
    Exadigm(WebView view) {
        this.view = view;
    }

    @JavascriptInterface
    public void send(final String addr_port, final String data) { // "ipaddr:port","<req>"
        Log.d("-", addr_port);
        Log.d("-", data);
        result = null;
        // ap[0] is the host and ap[1] the port, so "server:4000" connects to server on port 4000.
        // A missing port fails at ap[1] inside the try and is only logged.
        String [] ap = addr_port.split(":"); // "ipaddr:port"
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ap[0], Integer.parseInt(ap[1])), 2000);
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            out.println(data);
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Only the first reply line is kept. readLine returns null if the peer closes without
            // sending one.
            result = in.readLine();
        } catch (Exception e) {
            String msg = e.getMessage();
            String err = (null == msg) ? "exception?" : msg;
            Log.d("_", err);
        } finally {
            try {
            	socket.close();
            } catch (Exception e) {
            }
        }
        Log.d("-", (null == result) ? "null" : result );
        final String reply = result; // a later call may set result before this event runs
        view.post(new Runnable(){
            public void run(){
                // A failed or empty exchange leaves reply null, which the string concatenation
                // turns into the text null inside the JavaScript call.
                view.loadUrl("javascript:gw_exadigm_event('"+Main.js(reply)+"')");
        }});
    }
}
