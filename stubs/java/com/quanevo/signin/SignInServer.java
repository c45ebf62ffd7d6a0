// Stand-in for the game's own sign-in service that issues support-desk JWTs (not rebuilt): a tiny local HTTP server.
// POST {"email","name"} to the address in R.string.desk_signin_url -> {"jwt": HS256 token signed with the portal's
// secret (DeskStore.JWT_SECRET), valid for an hour}. Start it with SignInServer.start(url); stop() ends it.
package com.quanevo.signin;

import com.sun.net.httpserver.HttpServer;
import com.zoho.desk.asap.api.DeskStore;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SignInServer {
    private final HttpServer server;

    private SignInServer(HttpServer server) { this.server = server; }

    public static SignInServer start(String url) throws Exception {
        URI uri = URI.create(url);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            int code = 200;
            String answer;
            try {
                if (!"POST".equals(exchange.getRequestMethod())) throw new IllegalArgumentException("POST only");
                JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String email = in.optString("email").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new IllegalArgumentException("bad email");
                long now = System.currentTimeMillis() / 1000;
                answer = new JSONObject().put("jwt", sign(new JSONObject().put("email", email)
                        .put("name", in.optString("name", email)).put("iat", now).put("exp", now + 3600))).toString();
            } catch (Exception e) {
                code = 400;
                answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        return new SignInServer(server);
    }

    public void stop() { server.stop(0); }

    static String sign(JSONObject claims) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(DeskStore.JWT_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return head + "." + b64.encodeToString(mac.doFinal(head.getBytes(StandardCharsets.UTF_8)));
    }
}
