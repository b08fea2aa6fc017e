package com.cashfree.pg.core.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the payment gateway's subscription status service, which is not rebuilt here. It
 * listens on a free loopback port, keeps a status per subscription id as its caller sets it, and
 * answers GET /subscriptions/{id} with {"subscription_id": ..., "status": ...}, or 404 for an id it
 * does not know.
 */
public class SubscriptionStatusStub implements AutoCloseable {

    private final Map<String, String> statuses = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SubscriptionStatusStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/subscriptions/", this::handle);
        server.start();
    }

    /** The value for the system property cf.base.url. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setStatus(String subscriptionId, String status) {
        statuses.put(subscriptionId, status);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/subscriptions/".length());
        String status = statuses.get(id);
        byte[] body = status == null ? new byte[0]
                : ("{\"subscription_id\":" + JSONObject.quote(id) + ",\"status\":" + JSONObject.quote(status) + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status == null ? 404 : 200, status == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
