// Part of the stub server that stands in for the app's servers: the program that starts it. On
// 127.0.0.1 it serves the web API (any path, selected by ?action=), the ad server (/ad/), the
// SIP registrar and proxy (UDP), and the stub-only requests that let a run read what would have
// reached a phone:
//   GET /stub/outbox?number=N      the last SMS text or ringing number sent to N (404 if none)
//   GET /stub/tracking             every ad server request, one a line
//   GET /stub/requests?action=A    the parameters of every web API request with that action
//   GET /stub/call?to=T&from=F     has the SIP side call T from F (SipServer.call)
// Numbers are E.164 with '+' (encode it as %2B in a query).
// Settings, as system properties (-Dname=value):
//   stub.httpPort (18080), stub.sipPort (15060), stub.newestVersion (1.0, named by
//   check-updates), stub.cycleMillis (60000, the authentication cycle), stub.config (the
//   client-config entries, name=value;name=value), stub.pstnPrefixes (+39,+44),
//   stub.reverseCliPrefix (+44207946, the number that rings is it and the four-digit PIN),
//   stub.callSoftLimitSecs (3600), stub.digitsConsumerKey (stand-in-consumer-key, the key that
//   Digits credentials must be signed for), stub.adSeconds (3, the length of the ad's media).
// Start: java -cp target/classes stubserver.StubServer
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer implements HttpHandler {

    public static void main(String[] args) throws IOException {
        int httpPort = Integer.getInteger("stub.httpPort", 18080);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        server.createContext("/", new WebApi());
        server.createContext("/ad/", new AdServer());
        server.createContext("/stub/", new StubServer());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        SipServer.start(Integer.getInteger("stub.sipPort", 15060));
        System.out.println("stub server on 127.0.0.1:" + httpPort);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String path = exchange.getRequestURI().getPath();
        String answer = null;
        if (path.equals("/stub/call")) {
            answer = String.valueOf(SipServer.call(number(params.get("to")), number(params.get("from"))));
        } else {
            synchronized (Store.class) {
                if (path.equals("/stub/outbox")) {
                    answer = Store.outbox.get(number(params.get("number")));
                } else if (path.equals("/stub/tracking")) {
                    answer = lines(Store.tracking, null);
                } else if (path.equals("/stub/requests")) {
                    answer = lines(Store.requests, params.get("action") + " ");
                }
            }
        }
        if (answer == null) {
            reply(exchange, 404, "text/plain", "not found");
        } else {
            reply(exchange, 200, "text/plain; charset=utf-8", answer);
        }
    }

    /**
     * A '+' left unencoded in a query arrives as a space; it is put back.
     */
    private static String number(String number) {
        if (number == null) {
            return null;
        }
        number = number.trim();
        return number.startsWith("+") ? number : "+" + number;
    }

    private static String lines(List<String> list, String prefix) {
        StringBuilder text = new StringBuilder();
        for (String line : list) {
            if (prefix == null || line.startsWith(prefix)) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * The query's parameters and the form-encoded body's, the body's winning.
     */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            body.write(buf, 0, n);
        }
        decode(body.toString("UTF-8"), params);
        return params;
    }

    private static void decode(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
