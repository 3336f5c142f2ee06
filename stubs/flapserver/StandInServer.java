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

    /** An answer sent as it is produced, one JSON object per line (the updateFeed stream). */
    private static final class Lines {
        final int status;
        final List<JsonObject> lines;

        Lines(int status, List<JsonObject> lines) {
            this.status = status;
            this.lines = lines;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final HttpServer http;

    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> sections = new LinkedHashMap<>();
    final Map<String, JsonObject> items = new LinkedHashMap<>();
    /** Item id to the uids of the users who like it. */
    final Map<String, Set<String>> likes = new HashMap<>();
    /** User id to the ids of the sections they get notifications from. */
    final Map<String, Set<String>> subscriptions = new HashMap<>();
    /** The tokens of the invite links handed out. */
    final Set<String> inviteTokens = new LinkedHashSet<>();
    /** Every request answered, in order. */
    public final List<Call> calls = new ArrayList<>();

    private StandInServer() throws IOException {
        seed();
        endpoints.put("social/like", call -> setLiked(call, true));
        endpoints.put("social/unlike", call -> setLiked(call, false));
        endpoints.put("users/updateFeed", this::updateFeed);
        endpoints.put("social/reserveURL", this::reserveUrl);
        endpoints.put("curator/magazineContributors", this::magazineContributors);
        endpoints.put("social/commentary", this::commentary);
        endpoints.put("social/compose", this::compose);
        endpoints.put("curator/acceptContributorInvite", this::acceptContributorInvite);
        endpoints.put("curator/removeContributor", this::removeContributor);
        endpoints.put("curator/contributorMagazines", this::contributorMagazines);
        endpoints.put("flipboard/userInfo", this::userInfo);
        endpoints.put("social/blocks", this::blockedUsers);
        endpoints.putIfAbsent("social/block", call -> setBlocked(call, true));
        endpoints.put("social/unblock", call -> setBlocked(call, false));
        endpoints.put("static/contentGuide.json", call -> contentGuide);
        endpoints.put("social/flagItem", this::flagItem);
        endpoints.put("social/putState", this::putState);
        endpoints.put("social/notificationSubscriptions", call -> subscriptions(call.uid));
        endpoints.put("social/updateNotificationSubscriptions", this::updateSubscriptions);
        endpoints.put("social/unreadCount", this::unreadCount);
        endpoints.put("social/sectionSearch", this::sectionSearch);
        endpoints.put("flipboard/boards", call -> board(call.param("boardIds")));
        endpoints.put("flipboard/updateBoard", this::updateBoard);
        endpoints.put("flipboard/negativePreferences", this::negativePreference);
        endpoints.put("curator/editMagazine", this::editMagazine);
        endpoints.put("curator/removeItem", this::removeItem);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.createContext("/image/", this::image);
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

    /** The uids of the users who get notifications from the section. */
    public synchronized Set<String> subscribersOf(String sectionId) {
        Set<String> uids = new LinkedHashSet<>();
        subscriptions.forEach((uid, ids) -> {
            if (ids.contains(sectionId)) {
                uids.add(uid);
            }
        });
        return uids;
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
            contentGuide = seed.has("contentGuide") ? seed.getAsJsonObject("contentGuide") : new JsonObject();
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

    /**
     * One page of a section's items: "sections" names the section, "limit" the page size and
     * "pageKey" where the page starts (the index of its first item; the first page without one).
     * The first line describes the section, then one line per item, and the last line gives the
     * next page's key, or endOfFeed when no items are left. An unknown section answers 404.
     */
    private Object updateFeed(Call call) {
        JsonObject section = sections.get(call.param("sections"));
        if (section == null) {
            JsonObject error = new JsonObject();
            error.addProperty("type", "error");
            error.addProperty("message", "unknown section " + call.param("sections"));
            return new Lines(404, List.of(error));
        }
        List<JsonObject> lines = new ArrayList<>();
        JsonObject info = section.deepCopy();
        info.remove("items");
        JsonObject first = new JsonObject();
        first.addProperty("type", "section");
        first.add("section", info);
        lines.add(first);

        JsonArray ids = section.getAsJsonArray("items");
        int start = call.param("pageKey") == null ? 0 : Integer.parseInt(call.param("pageKey"));
        int limit = call.param("limit") == null ? ids.size() : Integer.parseInt(call.param("limit"));
        int end = Math.min(ids.size(), start + limit);
        for (int i = start; i < end; i++) {
            JsonObject item = items.get(ids.get(i).getAsString()).deepCopy();
            item.addProperty("canLike", true);
            item.addProperty("likeCount", likes.getOrDefault(item.get("id").getAsString(), Set.of()).size());
            // A section opened on one of its items (a shared story) marks that item preselected.
            if (section.has("preselected") && section.get("preselected").getAsString().equals(item.get("id").getAsString())) {
                item.addProperty("preselected", true);
            }
            JsonObject line = new JsonObject();
            line.addProperty("type", "item");
            line.add("item", item);
            lines.add(line);
        }
        JsonObject last = new JsonObject();
        last.addProperty("type", "pageInfo");
        last.addProperty("count", Math.max(0, end - start));
        if (end < ids.size()) {
            last.addProperty("pageKey", String.valueOf(end));
        } else {
            last.addProperty("endOfFeed", true);
        }
        lines.add(last);
        return new Lines(200, lines);
    }

    /** A new status post by the caller, or a flip of the link "url", put first in the section "sectionid". */
    private Object compose(Call call) {
        JsonObject section = sections.get(call.param("sectionid"));
        JsonObject user = users.get(call.uid);
        JsonObject result = new JsonObject();
        result.addProperty("success", section != null && user != null);
        if (section != null && user != null) {
            String id = "post" + (items.size() + 1);
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("type", "status");
            item.addProperty("text", call.param("message"));
            item.addProperty("authorDisplayName", user.get("name").getAsString());
            String url = call.param("url");
            if (url != null) {
                // A flip: the linked item, with the message as its caption.
                item.addProperty("type", "post");
                item.addProperty("sourceURL", url);
                items.values().stream().filter(o -> o.has("sourceURL") && url.equals(o.get("sourceURL").getAsString()) && o.has("title"))
                        .findFirst().ifPresent(o -> item.add("title", o.get("title")));
            }
            items.put(id, item);
            JsonArray ids = new JsonArray();
            ids.add(id);
            ids.addAll(section.getAsJsonArray("items"));
            section.add("items", ids);
            result.addProperty("result", id);
        }
        return result;
    }

    /** A fresh token for a link, such as a magazine invite. */
    private Object reserveUrl(Call call) {
        JsonObject result = new JsonObject();
        String token = java.util.UUID.randomUUID().toString();
        inviteTokens.add(token);
        result.addProperty("success", true);
        result.addProperty("result", token);
        return result;
    }

    /** The owner of the magazine whose section is "sectionid". */
    private Object magazineContributors(Call call) {
        JsonObject section = sections.get(call.param("sectionid"));
        JsonArray contributors = new JsonArray();
        if (section != null && section.has("ownerUid")) {
            JsonObject owner = users.get(section.get("ownerUid").getAsString());
            JsonObject contributor = new JsonObject();
            contributor.addProperty("authorDisplayName", owner.get("name").getAsString());
            contributor.addProperty("authorUsername", owner.get("username").getAsString());
            contributor.addProperty("service", "flipboard");
            contributor.addProperty("type", "owner");
            contributor.addProperty("userid", section.get("ownerUid").getAsString());
            contributors.add(contributor);
            for (String uid : contributorsOf(section)) {
                JsonObject user = users.get(uid);
                JsonObject member = new JsonObject();
                member.addProperty("authorDisplayName", user.get("name").getAsString());
                member.addProperty("authorUsername", user.get("username").getAsString());
                member.addProperty("service", "flipboard");
                member.addProperty("type", "contributor");
                member.addProperty("userid", uid);
                contributors.add(member);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", section != null);
        result.add("contributors", contributors);
        return result;
    }

    /** The magazine section whose target is "target", or null. */
    private JsonObject magazine(String target) {
        for (JsonObject section : sections.values()) {
            if (target != null && section.has("magazineTarget") && target.equals(section.get("magazineTarget").getAsString())) {
                return section;
            }
        }
        return null;
    }

    /** The uids of a magazine's contributors other than its owner. */
    private static List<String> contributorsOf(JsonObject section) {
        List<String> uids = new ArrayList<>();
        if (section.has("contributors")) {
            for (JsonElement uid : section.getAsJsonArray("contributors")) {
                uids.add(uid.getAsString());
            }
        }
        return uids;
    }

    private static JsonObject answer(boolean success, String errorMessage) {
        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        if (!success) {
            result.addProperty("errormessage", errorMessage);
        }
        return result;
    }

    /** Makes the caller a contributor of the magazine "target", with a token that an invite link was given. */
    private Object acceptContributorInvite(Call call) {
        JsonObject section = magazine(call.param("target"));
        if (section == null || !users.containsKey(call.uid)) {
            return answer(false, "This magazine no longer exists.");
        }
        if (!inviteTokens.contains(call.param("inviteToken"))) {
            return answer(false, "This invitation is no longer valid.");
        }
        List<String> uids = contributorsOf(section);
        if (!uids.contains(call.uid) && !call.uid.equals(section.get("ownerUid").getAsString())) {
            JsonArray array = section.has("contributors") ? section.getAsJsonArray("contributors") : new JsonArray();
            array.add(call.uid);
            section.add("contributors", array);
        }
        return answer(true, null);
    }

    /** Takes the user "contributorid" off the contributors of the magazine "target". */
    private Object removeContributor(Call call) {
        JsonObject section = magazine(call.param("target"));
        List<String> uids = section == null ? List.of() : contributorsOf(section);
        String uid = call.param("contributorid");
        if (!uids.contains(uid)) {
            return answer(false, "Not a contributor of this magazine.");
        }
        JsonArray array = new JsonArray();
        uids.stream().filter(other -> !other.equals(uid)).forEach(array::add);
        section.add("contributors", array);
        return answer(true, null);
    }

    /** The magazines that the user "contributorid" owns or contributes to. */
    private Object contributorMagazines(Call call) {
        String uid = call.param("contributorid");
        JsonArray magazines = new JsonArray();
        for (JsonObject section : sections.values()) {
            boolean owner = section.has("ownerUid") && section.get("ownerUid").getAsString().equals(uid);
            if (section.has("magazineTarget") && (owner || contributorsOf(section).contains(uid))) {
                JsonObject entry = new JsonObject();
                entry.addProperty("remoteid", section.get("remoteid").getAsString());
                entry.addProperty("magazineTarget", section.get("magazineTarget").getAsString());
                entry.addProperty("title", section.get("title").getAsString());
                magazines.add(entry);
            }
        }
        JsonObject result = answer(true, null);
        result.add("magazines", magazines);
        return result;
    }

    /** The sections that the user gets notifications from. */
    private Object subscriptions(String uid) {
        JsonObject result = answer(users.containsKey(uid), "unknown user");
        JsonArray ids = new JsonArray();
        subscriptions.getOrDefault(uid, Set.of()).forEach(ids::add);
        result.add("sectionIds", ids);
        return result;
    }

    /** Subscribes the caller to the sections "sectionid" when "subscribe" is true, else unsubscribes. */
    private Object updateSubscriptions(Call call) {
        if (users.containsKey(call.uid)) {
            Set<String> ids = subscriptions.computeIfAbsent(call.uid, uid -> new LinkedHashSet<>());
            List<String> changed = call.params.getOrDefault("sectionid", List.of());
            if ("true".equals(call.param("subscribe"))) {
                ids.addAll(changed);
            } else {
                ids.removeAll(changed);
            }
        }
        return subscriptions(call.uid);
    }

    /** The caller's name and username. */
    private Object userInfo(Call call) {
        JsonObject user = users.get(call.uid);
        JsonObject result = answer(user != null, "unknown user");
        if (user != null) {
            result.addProperty("username", user.get("username").getAsString());
            result.addProperty("name", user.get("name").getAsString());
        }
        return result;
    }

    /** The reports made: "section" (or "oid") and the report "type". */
    public final List<Call> flags = new ArrayList<>();

    private Object flagItem(Call call) {
        flags.add(call);
        return answer(true, null);
    }

    /** Keeps the sections the caller follows ("sections" of the body, a JSON list of ids). */
    private Object putState(Call call) {
        JsonObject user = users.get(call.uid);
        String body = call.param("sections");
        if (user != null && body != null) {
            user.add("sections", JsonParser.parseString(body));
        }
        return answer(user != null, "unknown user");
    }

    /** How many of the caller's notifications are unread (seeded per user). */
    private Object unreadCount(Call call) {
        JsonObject user = users.get(call.uid);
        JsonObject result = answer(true, null);
        result.addProperty("unreadCount", user != null && user.has("unread") ? user.get("unread").getAsInt() : 0);
        return result;
    }

    /** The sections whose title holds "q", as section links. */
    private Object sectionSearch(Call call) {
        String query = call.param("q") == null ? "" : call.param("q").toLowerCase();
        JsonArray results = new JsonArray();
        for (JsonObject section : sections.values()) {
            if (section.get("title").getAsString().toLowerCase().contains(query)) {
                results.add(link(section));
            }
        }
        JsonObject result = answer(true, null);
        result.add("results", results);
        return result;
    }

    private static JsonObject link(JsonObject section) {
        JsonObject link = new JsonObject();
        for (String key : new String[]{"remoteid", "title", "feedType"}) {
            link.add(key, section.get(key));
        }
        return link;
    }

    /** The board "boardId" with its sources ("sources": section ids) and version. */
    private Object board(String boardId) {
        JsonObject result = answer(true, null);
        JsonArray results = new JsonArray();
        for (JsonObject section : sections.values()) {
            // Without "boardIds" every board is listed.
            if (section.has("boardId") && (boardId == null || section.get("boardId").getAsString().equals(boardId))) {
                JsonObject board = link(section);
                board.add("boardId", section.get("boardId"));
                board.addProperty("version", section.has("version") ? section.get("version").getAsInt() : 1);
                board.add("description", section.get("description"));
                JsonArray subsections = new JsonArray();
                for (JsonElement id : section.has("sources") ? section.getAsJsonArray("sources") : new JsonArray()) {
                    JsonObject source = sections.get(id.getAsString());
                    subsections.add(source != null ? link(source) : null);
                }
                board.add("subsections", subsections);
                results.add(board);
            }
        }
        result.add("results", results);
        return result;
    }

    /** Adds "addSection" to or takes "removeSection" off the board's sources; the board's version goes up. */
    private Object updateBoard(Call call) {
        for (JsonObject section : sections.values()) {
            if (section.has("boardId") && section.get("boardId").getAsString().equals(call.param("boardId"))) {
                JsonArray sources = section.has("sources") ? section.getAsJsonArray("sources") : new JsonArray();
                if (call.param("addSection") != null && sections.containsKey(call.param("addSection"))
                        && !sources.contains(new com.google.gson.JsonPrimitive(call.param("addSection")))) {
                    sources.add(call.param("addSection"));
                }
                for (String removed : call.params.getOrDefault("removeSection", List.of())) {
                    sources.remove(new com.google.gson.JsonPrimitive(removed));
                }
                JsonArray exclusions = section.has("exclusions") ? section.getAsJsonArray("exclusions") : new JsonArray();
                call.params.getOrDefault("addExclusion", List.of()).forEach(exclusions::add);
                section.add("exclusions", exclusions);
                section.add("sources", sources);
                section.addProperty("version", (section.has("version") ? section.get("version").getAsInt() : 1) + 1);
            }
        }
        return board(call.param("boardId"));
    }

    /** The negative preferences sent: "type" (topic, url), "entity" and "context" (the section). */
    public final List<Call> negativePreferences = new ArrayList<>();

    private Object negativePreference(Call call) {
        negativePreferences.add(call);
        return answer(true, null);
    }

    /** Sets each "key" of the magazine "target" to the "value" in the same place (a missing value clears it). */
    private Object editMagazine(Call call) {
        JsonObject section = magazine(call.param("target"));
        if (section == null || !call.uid.equals(section.get("ownerUid").getAsString())) {
            return answer(false, "Only the magazine's owner can edit it.");
        }
        List<String> keys = call.params.getOrDefault("key", List.of());
        List<String> values = call.params.getOrDefault("value", List.of());
        for (int i = 0; i < keys.size(); i++) {
            if (i < values.size() && !values.get(i).isEmpty()) {
                section.addProperty(keys.get(i), values.get(i));
            } else {
                section.remove(keys.get(i));
            }
        }
        return answer(true, null);
    }

    /** Takes the item "oid" out of the magazine "target". */
    private Object removeItem(Call call) {
        JsonObject section = magazine(call.param("target"));
        if (section == null || !call.uid.equals(section.get("ownerUid").getAsString())) {
            return answer(false, "Only the magazine's owner can remove items.");
        }
        boolean removed = section.getAsJsonArray("items").remove(new com.google.gson.JsonPrimitive(call.param("oid")));
        return answer(removed, "Not in this magazine.");
    }

    /** The content guide: the editions a user can pick (seed "contentGuide"). */
    JsonObject contentGuide;

    /** The uids that each uid blocked (seed users' "blocked"). */
    final Map<String, Set<String>> blocked = new HashMap<>();

    private Set<String> blockedBy(String uid) {
        if (!blocked.containsKey(uid)) {
            Set<String> uids = new LinkedHashSet<>();
            JsonObject user = users.get(uid);
            if (user != null && user.has("blocked")) {
                user.getAsJsonArray("blocked").forEach(id -> uids.add(id.getAsString()));
            }
            blocked.put(uid, uids);
        }
        return blocked.get(uid);
    }

    /** The users the caller blocked, with their names. */
    private Object blockedUsers(Call call) {
        JsonArray list = new JsonArray();
        for (String uid : blockedBy(call.uid)) {
            JsonObject user = users.get(uid);
            JsonObject entry = new JsonObject();
            entry.addProperty("serviceUserid", uid);
            entry.addProperty("name", user == null ? uid : user.get("name").getAsString());
            entry.addProperty("username", user == null ? uid : user.get("username").getAsString());
            list.add(entry);
        }
        JsonObject result = answer(true, null);
        result.add("users", list);
        return result;
    }

    /** Blocks or unblocks the users "serviceUserid" for the caller. */
    private Object setBlocked(Call call, boolean block) {
        Set<String> uids = blockedBy(call.uid);
        for (String uid : call.params.getOrDefault("serviceUserid", List.of())) {
            if (block) {
                uids.add(uid);
            } else {
                uids.remove(uid);
            }
        }
        return answer(true, null);
    }

    /** The like counts of the items named by "oid". */
    private Object commentary(Call call) {
        JsonArray list = new JsonArray();
        for (String oid : call.params.getOrDefault("oid", List.of())) {
            JsonObject item = new JsonObject();
            item.addProperty("id", oid);
            item.addProperty("likeCount", likes.getOrDefault(oid, Set.of()).size());
            list.add(item);
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.add("items", list);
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
        Object answer = null;
        synchronized (this) {
            Call call = new Call(exchange.getRequestMethod(), endpoint, uid, params);
            calls.add(call);
            if (handler == null) {
                status = 404;
                body = "{\"success\":false,\"errormessage\":\"unknown endpoint " + endpoint + "\"}";
            } else {
                answer = handler.answer(call);
                body = answer instanceof Lines ? null : gson.toJson(answer);
            }
        }
        if (answer instanceof Lines) {
            stream(exchange, (Lines) answer);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A solid-colour PNG made on the fly: /image/RRGGBB/WIDTHxHEIGHT.png. The seed data's image URLs
     * start with "{server}/", which the answers turn into this server's address.
     */
    private void image(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String[] size = parts[3].replace(".png", "").split("x");
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(
                Integer.parseInt(size[0]), Integer.parseInt(size[1]), java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = picture.createGraphics();
        graphics.setColor(new java.awt.Color(Integer.parseInt(parts[2], 16)));
        graphics.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        graphics.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /** Sends the lines as they are written, each one flushed on its own. */
    private void stream(HttpExchange exchange, Lines answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (JsonObject line : answer.lines) {
                out.write((gson.toJson(line).replace("{server}/", baseUrl()) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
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
