/*
 * Stand-in for the SMS gateway that Main.sms calls (a server that can't be had here), for tests: an HTTP
 * server on 127.0.0.1 that answers GET /sms/json with {"messages":[{"status":"..."}]}, status "0" when
 * api_key, api_secret, from, to and text are all there, "2" when one is missing, and keeps what it accepted.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsGateway {
    public final List<String[]> messages = new ArrayList<>(); // {to, text}
    final HttpServer server;

    public SmsGateway() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sms/json", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : null == raw ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (2 == kv.length && !kv[1].isEmpty()) query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            // Credentials are never checked, so any api_key and api_secret pass, unlike the real
            // gateway, which rejects a wrong key; only status 0 or 2 ever comes back.
            String status = "0";
            for (String name : new String[] { "api_key", "api_secret", "from", "to", "text" })
                if (!query.containsKey(name)) status = "2";
            if ("0".equals(status)) synchronized (messages) { messages.add(new String[] { query.get("to"), query.get("text") }); }
            byte[] body = ("{\"messages\":[{\"status\":\"" + status + "\"}]}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** the gateway's address with the account's parameters, as Main.nexmo has it */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sms/json?api_key=key&api_secret=secret&from=15550100000";
    }

    public void stop() {
        server.stop(0);
    }
}
