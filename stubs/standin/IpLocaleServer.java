// Stand-in for the IP-locale web service: an HTTP server on 127.0.0.1 that answers any path.
// It reads the query parameters content (a JSON object) and signature (lower-case hex
// HMAC-SHA256 of content with the shared key). Good signature and content: HTTP 200 with
// {"meta":{"code":200},"data":{"country_code":"<CC>"}}; bad or missing signature: HTTP 200 with
// meta.code 401; signed content that is not a JSON object: meta.code 400.
// Run: java -cp <classes> standin.IpLocaleServer [port=8719] [key=standin-iplocale-key] [country=US]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class IpLocaleServer {

    public static final int DEFAULT_PORT = 8719;
    public static final String DEFAULT_KEY = "standin-iplocale-key";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final byte[] key;
    private final String countryCode;

    private IpLocaleServer(HttpServer server, String key, String countryCode) {
        this.server = server;
        this.key = key.getBytes(UTF8);
        this.countryCode = countryCode;
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port, see port()). */
    public static IpLocaleServer start(int port, String key, String countryCode) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final IpLocaleServer s = new IpLocaleServer(http, key, countryCode);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                s.handle(exchange);
            }
        });
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String key = args.length > 1 ? args[1] : DEFAULT_KEY;
        String country = args.length > 2 ? args[2] : "US";
        IpLocaleServer s = start(port, key, country);
        System.out.println("IpLocaleServer on 127.0.0.1:" + s.port() + " country " + country);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            String content = params.get("content");
            String signature = params.get("signature");
            String body;
            if (content == null || signature == null
                    || !MessageDigest.isEqual(hmacHex(content).getBytes(UTF8), signature.getBytes(UTF8))) {
                body = "{\"meta\":{\"code\":401},\"data\":{}}";
            } else if (!isJsonObject(content)) {
                body = "{\"meta\":{\"code\":400},\"data\":{}}";
            } else {
                body = "{\"meta\":{\"code\":200},\"data\":{\"country_code\":" + quote(countryCode) + "}}";
            }
            byte[] bytes = body.getBytes(UTF8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException e) {
                // malformed escape: parameter ignored
            }
        }
        return params;
    }

    private String hmacHex(String value) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] digest = mac.doFinal(value.getBytes(UTF8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Shape check only (org.json is not on a plain java classpath). */
    private static boolean isJsonObject(String content) {
        String t = content.trim();
        return t.length() >= 2 && t.charAt(0) == '{' && t.charAt(t.length() - 1) == '}';
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
