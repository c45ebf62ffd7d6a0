// Stand-in for the YooKassa payments API server (v3: POST /v3/payments, GET /v3/payments/{id}),
// on this machine. A created payment stays "pending" and unpaid: no request can pay it; only a
// test's own call to markSucceeded may. Its confirmation page takes no payment.
package com.quanevo.stubs.yookassa;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class YooKassaServer {
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, Map<String, Object>> payments = new ConcurrentHashMap<>();
    private final Map<String, String> byIdempotenceKey = new ConcurrentHashMap<>();
    private final List<String> order = new ArrayList<>();

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public YooKassaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v3/payments", this::payments);
        server.createContext("/checkout/", ex -> reply(ex, 200, "text/html",
                "<html><body>Test checkout: this stand-in takes no payment.</body></html>"));
        server.start();
    }

    /** The address the app's yookassa_api_url setting should hold. */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v3/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Ids of the payments created so far, oldest first. */
    public synchronized List<String> paymentIds() {
        return new ArrayList<>(order);
    }

    /** The payment as the API answers it. */
    public Map<String, Object> payment(String id) {
        return new LinkedHashMap<>(payments.get(id));
    }

    /** A test's own call: the buyer paid. */
    public void markSucceeded(String id) {
        Map<String, Object> p = payments.get(id);
        p.put("status", "succeeded");
        p.put("paid", true);
        p.put("captured_at", Instant.now().toString());
    }

    /** The buyer gave up or the payment expired. */
    public void markCanceled(String id) {
        Map<String, Object> p = payments.get(id);
        p.put("status", "canceled");
        p.put("cancellation_details", Map.of("party", "yoo_money", "reason", "expired_on_confirmation"));
    }

    /**
     * No Authorization header is checked, while the real API answers 401 to a request without the
     * shop's HTTP Basic credentials.
     */
    private void payments(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("POST") && path.equals("/v3/payments")) {
            Map<String, Object> body;
            try (InputStreamReader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                body = gson.fromJson(in, new TypeToken<Map<String, Object>>() {}.getType());
            } catch (RuntimeException e) {
                body = null;
            }
            // Only an amount object is required here: its value and currency, which the real API
            // validates, are stored unchecked.
            if (body == null || !(body.get("amount") instanceof Map)) {
                error(ex, 400, "invalid_request");
                return;
            }
            // Without an Idempotence-Key, each call creates a new payment, whereas the real API
            // requires this header on POST.
            String key = ex.getRequestHeaders().getFirst("Idempotence-Key");
            String id = key == null ? null : byIdempotenceKey.get(key);
            if (id == null) id = create(body, key);
            reply(ex, 200, "application/json", gson.toJson(payments.get(id)));
        } else if (ex.getRequestMethod().equals("GET") && path.startsWith("/v3/payments/")) {
            Map<String, Object> p = payments.get(path.substring("/v3/payments/".length()));
            if (p == null) error(ex, 404, "not_found");
            else reply(ex, 200, "application/json", gson.toJson(p));
        } else {
            error(ex, 405, "invalid_request");
        }
    }

    private synchronized String create(Map<String, Object> body, String key) {
        String id = UUID.randomUUID().toString();
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", id);
        p.put("status", "pending");
        p.put("paid", false);
        p.put("amount", body.get("amount"));
        p.put("description", body.get("description"));
        p.put("recipient", Map.of("account_id", "stand-in", "gateway_id", "stand-in"));
        p.put("created_at", Instant.now().toString());
        Object confirmation = body.get("confirmation");
        Object returnUrl = confirmation instanceof Map ? ((Map<?, ?>) confirmation).get("return_url") : null;
        Map<String, Object> c = new LinkedHashMap<>();
        // The confirmation is always of type redirect, whatever type the request asked for, while
        // the real API answers with the requested type.
        c.put("type", "redirect");
        c.put("confirmation_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/checkout/" + id);
        if (returnUrl != null) c.put("return_url", returnUrl);
        p.put("confirmation", c);
        p.put("test", true);
        p.put("refundable", false);
        if (body.get("metadata") != null) p.put("metadata", body.get("metadata"));
        payments.put(id, p);
        if (key != null) byIdempotenceKey.put(key, id);
        order.add(id);
        return id;
    }

    private static void error(HttpExchange ex, int status, String code) throws IOException {
        reply(ex, status, "application/json", "{\"type\":\"error\",\"code\":\"" + code + "\"}");
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stand-in: java ... YooKassaServer [port]. */
    public static void main(String[] args) throws IOException {
        YooKassaServer s = new YooKassaServer(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
        System.out.println("YooKassa stand-in at " + s.apiUrl());
    }
}
