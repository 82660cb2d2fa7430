/*
 * Runs HttpRequest against a local JDK HttpServer that echoes the request method and raw query,
 * answering 200 on /ok and 503 elsewhere. It checks form encoding of GET parameters, appending
 * them to an existing query, the error for a 503, and the error for a refused connection.
 */
package com.tormerio.commons.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tormerio.commons.connection.httplib.HttpMethodType.HttpMethod;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequestTest {

    /**
     * Sets parameters and 3-second timeouts before connect(). Results are read right after it
     * returns, so the call completes the exchange. params may be null.
     */
    private static HttpRequest get(String url, Map<String, String> params) {
        HttpRequest request = new HttpRequest(url, HttpMethod.GET);
        request.setRequestParams(params);
        request.setConnectTimeout(3000);
        request.setReadTimeout(3000);
        request.connect();
        return request;
    }

    @Test
    public void getsWithEncodedQueryAndReportsFailures() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("content", "{\"a\":\"b c&d=é\"}");
            params.put("signature", "x/y+z");
            HttpRequest ok = get(base + "/ok", params);
            assertTrue(ok.isSucceeded());
            assertNull(ok.getError());
            // Parameters go out in insertion order and are form-encoded as UTF-8: space becomes +,
            // é becomes %C3%A9, and / and + become %2F and %2B.
            assertEquals("GET content=%7B%22a%22%3A%22b+c%26d%3D%C3%A9%22%7D&signature=x%2Fy%2Bz",
                    ok.getBodyString());
            // When the URL already has a query, the parameters are joined after it with &.
            assertEquals("GET k=v&signature=x%2Fy%2Bz",
                    get(base + "/ok?k=v", Map.of("signature", "x/y+z")).getBodyString());

            HttpRequest down = get(base + "/down", params);
            assertFalse(down.isSucceeded());
            // A 503 fails with an error whose text starts with that status code.
            assertTrue(down.getError().toString().startsWith("ErrorCode:[503]"));
        } finally {
            server.stop(0);
        }
        int port;
        // Binding and then closing a socket leaves a port with nothing listening, so the
        // connection is refused; that failure is reported with code -1.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        HttpRequest refused = get("http://127.0.0.1:" + port + "/ok", null);
        assertFalse(refused.isSucceeded());
        assertTrue(refused.getError().toString().startsWith("ErrorCode:[-1]"));
    }
}
