/*
 * Stand-in for the app's server: a small HTTP server on 127.0.0.1, run inside the app's own process
 * by the start command and by the tests. It keeps its state in memory, seeded from seed.json beside
 * this file, and answers the FlipboardApi endpoints that the app's jobs call, doing their work for real.
 */
package flapserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInServer {
    /** One request: its method, the path after "v1/", the uid segment and its parameters. */
    public static final class Call {
        public final String method;
        public final String endpoint;
        public final String uid;
        public final Map<String, List<String>> params;

        Call(String method, String endpoint, String uid, Map<String, List<String>> params) {
            this.method = method;
            this.endpoint = endpoint;
            this.uid = uid;
            this.params = params;
        }

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    private interface Endpoint {
        Object answer(Call call);
    }

    private final Gson gson = new Gson();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final HttpServer http;

    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> sections = new LinkedHashMap<>();
    final Map<String, JsonObject> items = new LinkedHashMap<>();
    /** Item id to the uids of the users who like it. */
    final Map<String, Set<String>> likes = new HashMap<>();
    /** Every request answered, in order. */
    public final List<Call> calls = new ArrayList<>();

    private StandInServer() throws IOException {
        seed();
        endpoints.put("social/like", call -> setLiked(call, true));
        endpoints.put("social/unlike", call -> setLiked(call, false));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server with the seed data on a free port of 127.0.0.1. */
    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        server.http.start();
        return server;
    }

    /** The base URL that the app's server setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Set<String> likersOf(String itemId) {
        return new LinkedHashSet<>(likes.getOrDefault(itemId, Set.of()));
    }

    private void seed() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            index(seed.getAsJsonArray("users"), "uid", users);
            index(seed.getAsJsonArray("sections"), "remoteid", sections);
            index(seed.getAsJsonArray("items"), "id", items);
        }
    }

    private static void index(JsonArray array, String key, Map<String, JsonObject> into) {
        for (JsonElement element : array) {
            into.put(element.getAsJsonObject().get(key).getAsString(), element.getAsJsonObject());
        }
    }

    private Object setLiked(Call call, boolean liked) {
        String oid = call.param("oid");
        JsonObject result = new JsonObject();
        boolean known = oid != null && items.containsKey(oid) && users.containsKey(call.uid);
        if (known) {
            Set<String> likers = likes.computeIfAbsent(oid, id -> new LinkedHashSet<>());
            if (liked) {
                likers.add(call.uid);
            } else {
                likers.remove(call.uid);
            }
            result.addProperty("result", likers.size());
        }
        result.addProperty("success", known);
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, List<String>> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod())) {
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        String[] segments = path.replaceFirst("^/v1/", "").split("/");
        String uid = segments.length > 2 ? URLDecoder.decode(segments[segments.length - 1], StandardCharsets.UTF_8) : null;
        String endpoint = segments.length > 2 ? String.join("/", List.of(segments).subList(0, segments.length - 1)) : String.join("/", segments);
        Endpoint handler = endpoints.get(endpoint);
        int status = 200;
        String body;
        synchronized (this) {
            Call call = new Call(exchange.getRequestMethod(), endpoint, uid, params);
            calls.add(call);
            if (handler == null) {
                status = 404;
                body = "{\"success\":false,\"errormessage\":\"unknown endpoint " + endpoint + "\"}";
            } else {
                body = gson.toJson(handler.answer(call));
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String encoded, Map<String, List<String>> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }
}
