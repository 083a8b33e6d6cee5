/*
 * A stand-in of the insurer's HTTP API, for trying the client here: the real API can't be reached.
 * JDK only; start it with `java stubs/InsurerApiStub.java [port]` (default 8089). It listens on
 * 127.0.0.1 and accepts the app named by APP_NAME, APP_ID, APP_KEY and APP_SECRET in the
 * environment (defaults demo-app, demo-app-id, demo-app-key, demo-app-secret). It issues access
 * tokens, checks the app id, token and sign of each policy call, and keeps policies in memory.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class InsurerApiStub {

    static final String APP_NAME = env("APP_NAME", "demo-app");
    static final String APP_ID = env("APP_ID", "demo-app-id");
    static final String APP_KEY = env("APP_KEY", "demo-app-key");
    static final String APP_SECRET = env("APP_SECRET", "demo-app-secret");

    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final Map<String, String> policies = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", InsurerApiStub::handle);
        server.start();
        System.out.println("insurer API stand-in on http://127.0.0.1:" + port + " for app " + APP_NAME);
    }

    static String env(String name, String fallback) {
        return System.getenv().getOrDefault(name, fallback);
    }

    static void handle(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("x-request-id", UUID.randomUUID().toString());
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String policiesPath = "/" + APP_NAME + "/v1/partner/policies";
        try {
            if (path.equals("/v1/app-auth/apps/api-keys") && method.equals("POST")) {
                if (!APP_ID.equals(field(body, "app_id")) || !APP_KEY.equals(field(body, "app_key"))) {
                    error(ex, 401, "401001", "unknown app id or key");
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                long expireAt = System.currentTimeMillis() + 2 * 60 * 60 * 1000;
                send(ex, 200, "{\"access_token\": \"" + token + "\", \"expire_at\": \"" + expireAt + "\"}");
            } else if (!path.startsWith(policiesPath)) {
                error(ex, 404, "404000", "no such api: " + path);
            } else if (!APP_ID.equals(ex.getRequestHeaders().getFirst("x-app-id"))) {
                error(ex, 401, "401002", "unknown app id");
            } else if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("x-access-token")))) {
                error(ex, 401, "401003", "invalid access token");
            } else if (!signMatches(ex.getRequestURI().getRawQuery())) {
                error(ex, 401, "401004", "invalid sign");
            } else if (path.equals(policiesPath) && method.equals("POST")) {
                String id = "POL-" + UUID.randomUUID();
                String policy = "{\"policy_id\": \"" + id + "\", \"policy\": " + body + "}";
                policies.put(id, policy);
                send(ex, 200, policy);
            } else if (path.startsWith(policiesPath + "/") && method.equals("GET")) {
                String policy = policies.get(path.substring(policiesPath.length() + 1));
                if (policy == null) {
                    error(ex, 404, "404001", "no such policy");
                } else {
                    send(ex, 200, policy);
                }
            } else {
                error(ex, 404, "404000", "no such api: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            error(ex, 500, "500000", String.valueOf(e.getMessage()));
        }
    }

    /** The string value of a top-level JSON field, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** Signs the query parameters other than sign as the client does and compares. */
    static boolean signMatches(String rawQuery) {
        Map<String, String> params = new TreeMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nv = pair.split("=", 2);
            params.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
                    nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
        }
        String sign = params.remove("sign");
        StringJoiner content = new StringJoiner("&");
        params.forEach((name, value) -> content.add(name + "=" + value));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(APP_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] hash = mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash)).equals(sign);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, "{\"code\": \"" + code + "\", \"error\": \"" + message.replace("\"", "'") + "\"}");
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
