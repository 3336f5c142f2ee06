/*
 * Stand-in for the app's server: a small HTTP server on 127.0.0.1, run inside the app's own process
 * by the start command and by the tests. It keeps its state in memory, seeded from seed.json beside
 * this file, and answers the FlipboardApi endpoints that the app's jobs call, doing their work for real.
 * It also stands in for the usage service: v1/usage/events keeps each usage event the app delivers.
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
    /** One request: the path after "v1/", the uid segment and its parameters. */
    public static final class Call {
        public final String endpoint;
        public final String uid;
        public final Map<String, List<String>> params;

        Call(String endpoint, String uid, Map<String, List<String>> params) {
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
    /** The usage service's stand-in: every usage event the app delivered, in order. */
    public final List<JsonObject> usageEvents = new ArrayList<>();
    /** Every request answered, in order. */
    public final List<Call> calls = new ArrayList<>();

    private StandInServer() throws IOException {
        seed();
        endpoints.put("social/like", call -> setLiked(call, true));
        endpoints.put("social/unlike", call -> setLiked(call, false));
        endpoints.put("users/updateFeed", this::updateFeed);
        endpoints.put("social/reserveURL", this::reserveUrl);
        endpoints.put("social/lengthenURL", this::lengthenUrl);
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
        endpoints.put("social/getState", this::getState);
        endpoints.put("social/notificationSubscriptions", call -> subscriptions(call.uid));
        endpoints.put("social/updateNotificationSubscriptions", this::updateSubscriptions);
        endpoints.put("social/unreadCount", this::unreadCount);
        endpoints.put("community/join", this::joinCommunity);
        endpoints.put("social/sectionSearch", this::sectionSearch);
        endpoints.put("flipboard/boards", call -> board(call.param("boardIds"), call.uid));
        endpoints.put("flipboard/updateBoard", this::updateBoard);
        endpoints.put("flipboard/createBoard", this::createBoard);
        endpoints.put("flipboard/sectionContentGuide", this::sectionContentGuide);
        endpoints.put("flipboard/negativePreferences", this::negativePreference);
        endpoints.put("curator/editMagazine", this::editMagazine);
        endpoints.put("curator/removeItem", this::removeItem);
        endpoints.put("curator/editItem", this::editItem);
        endpoints.put("curator/magazines", call -> magazines(call.param("ownerid"), false));
        endpoints.put("packages/listPackages", this::listPackages);
        endpoints.put("social/followers", this::followers);
        endpoints.put("social/comments", this::comments);
        endpoints.put("social/reply", this::reply);
        endpoints.put("social/replyRemove", this::removeReply);
        endpoints.put("social/activity", this::socialActivity);
        endpoints.put("curator/createMagazine", this::createMagazine);
        endpoints.put("usage/events", call -> {
            usageEvents.add(JsonParser.parseString(call.param("event")).getAsJsonObject());
            return answer(true, null);
        });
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
            if (seed.has("comments")) {
                seed.getAsJsonObject("comments").entrySet().forEach(e -> e.getValue().getAsJsonArray().forEach(c -> comments.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(c.getAsJsonObject())));
            }
            seed.getAsJsonArray("inviteTokens").forEach(token -> inviteTokens.add(token.getAsString()));
            seed.getAsJsonObject("likes").entrySet().forEach(e -> e.getValue().getAsJsonArray().forEach(uid -> likes.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).add(uid.getAsString())));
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
        // A community group tells the caller whether they joined it.
        info.addProperty("member", section.has("members") && section.getAsJsonArray("members").contains(new com.google.gson.JsonPrimitive(call.uid)));
        JsonObject first = new JsonObject();
        first.addProperty("type", "section");
        first.add("section", info);
        lines.add(first);

        JsonArray ids = section.getAsJsonArray("items");
        int start = call.param("pageKey") == null ? 0 : Integer.parseInt(call.param("pageKey"));
        int limit = call.param("limit") == null ? ids.size() : Integer.parseInt(call.param("limit"));
        int end = Math.min(ids.size(), start + limit);
        for (int i = start; i < end; i++) {
            JsonObject stored = items.get(ids.get(i).getAsString());
            // An unknown id is skipped, and so is an item the caller flagged or asked to see less of.
            if (stored == null || hiddenFrom(call.uid, stored)) continue;
            JsonObject item = stored.deepCopy();
            String id = item.get("id").getAsString();
            item.addProperty("liked", likes.getOrDefault(id, Set.of()).contains(call.uid));
            item.add("commentary", counts(call.uid, id));
            // The comment preview: the stored comments the caller may see, with their authors.
            item.add("referredByItems", thread(call.uid, id));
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
        last.addProperty("count", lines.size() - 1);
        if (end < ids.size()) {
            last.addProperty("pageKey", String.valueOf(end));
        } else {
            last.addProperty("endOfFeed", true);
        }
        lines.add(last);
        return new Lines(200, lines);
    }

    /** Whether the user flagged the item (not one of its comments) or asked to see less of its link. */
    private boolean hiddenFrom(String uid, JsonObject item) {
        String id = item.get("id").getAsString(), url = item.has("sourceURL") ? item.get("sourceURL").getAsString() : "";
        return flags.stream().anyMatch(f -> uid.equals(f.uid) && f.param("commentid") == null && (id.equals(f.param("oid")) || url.equals(f.param("url"))))
                || negativePreferences.stream().anyMatch(p -> uid.equals(p.uid) && "url".equals(p.param("type")) && url.equals(p.param("entity")));
    }

    /** The counts of the item "oid" as the user sees them: its likes, the comments they may see and its flips. */
    private JsonObject counts(String uid, String oid) {
        JsonObject counts = new JsonObject();
        counts.addProperty("id", oid);
        counts.addProperty("likeCount", likes.getOrDefault(oid, Set.of()).size());
        counts.addProperty("commentCount", thread(uid, oid).size());
        counts.addProperty("shareCount", flips(oid).size());
        return counts;
    }

    /** A new status post by the caller, or a flip of the link "url", put first in the section "sectionid". */
    private Object compose(Call call) {
        JsonObject section = sections.get(call.param("sectionid"));
        JsonObject user = users.get(call.uid);
        JsonObject result = new JsonObject();
        result.addProperty("success", section != null && user != null);
        // A user whose login to the service ("expired": service names) ran out must sign in again.
        if (user != null && user.has("expired") && user.getAsJsonArray("expired").contains(new com.google.gson.JsonPrimitive(call.param("service")))) {
            result = answer(false, "Your " + call.param("service") + " login expired");
            result.addProperty("errorcode", 1100);
            result.addProperty("service", call.param("service"));
        } else if ((java.util.Objects.toString(call.param("url"), "") + java.util.Objects.toString(call.param("message"), "")).isBlank()) {
            result = answer(false, "Add a link or some text to flip.");
        } else if (section != null && user != null) {
            String id = "post" + (items.size() + 1);
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("type", "status");
            item.addProperty("plainText", call.param("message"));
            item.addProperty("authorDisplayName", user.get("name").getAsString());
            item.addProperty("flippedBy", call.uid);
            item.addProperty("canLike", true);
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

    /**
     * The invite link "url" (https://flipboard.com/invite/<token>?section=<id>...) made long: with the target, title and
     * owner ("author") of the magazine it names. A token that no invite link was given fails.
     */
    private Object lengthenUrl(Call call) {
        java.net.URI url = java.net.URI.create(call.param("url"));
        Map<String, List<String>> query = new LinkedHashMap<>();
        parse(url.getRawQuery(), query);
        JsonObject section = sections.get(query.getOrDefault("section", List.of("")).get(0));
        if (section == null || !section.has("magazineTarget") || !inviteTokens.contains(url.getPath().replaceFirst(".*/", ""))) {
            return answer(false, "This invitation is no longer valid.");
        }
        JsonObject result = answer(true, null);
        java.util.function.Function<String, String> value = key -> java.net.URLEncoder.encode(section.get(key).getAsString(), StandardCharsets.UTF_8);
        result.addProperty("result", url + "&target=" + value.apply("magazineTarget") + "&title=" + value.apply("title")
                + "&author=" + java.net.URLEncoder.encode(users.get(section.get("ownerUid").getAsString()).get("name").getAsString(), StandardCharsets.UTF_8));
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
        return magazines(call.param("contributorid"), true);
    }

    /** The magazines that the user owns, and those they contribute to when [contributed]. */
    private Object magazines(String uid, boolean contributed) {
        JsonArray magazines = new JsonArray();
        for (JsonObject section : sections.values()) {
            boolean owner = section.has("ownerUid") && section.get("ownerUid").getAsString().equals(uid);
            if (section.has("magazineTarget") && (owner || contributed && contributorsOf(section).contains(uid))) {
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

    /** The caller's name, username, and e-mail and whether it was confirmed. */
    private Object userInfo(Call call) {
        JsonObject user = users.get(call.uid);
        JsonObject result = answer(user != null, "unknown user");
        if (user != null) {
            result.addProperty("username", user.get("username").getAsString());
            result.addProperty("name", user.get("name").getAsString());
            result.add("email", user.get("email"));
            result.addProperty("confirmedEmail", user.has("confirmedEmail") && user.get("confirmedEmail").getAsBoolean());
        }
        return result;
    }

    /** The reports made: "section" (or "oid") and the report "type". */
    public final List<Call> flags = new ArrayList<>();

    private Object flagItem(Call call) {
        flags.add(call);
        return answer(true, null);
    }

    /** Keeps the caller's state: "state" of the body, a JSON object (followed sections, muted authors and domains). */
    private Object putState(Call call) {
        JsonObject user = users.get(call.uid);
        if (user != null && call.param("state") != null) {
            user.add("state", JsonParser.parseString(call.param("state")));
        }
        return getState(call);
    }

    /** The caller's state as last stored; until then, the links of their seeded "sections". */
    private Object getState(Call call) {
        JsonObject user = users.get(call.uid);
        if (user != null && !user.has("state")) {
            JsonArray links = new JsonArray();
            user.getAsJsonArray("sections").forEach(id -> links.add(link(sections.get(id.getAsString()))));
            user.add("state", new JsonObject());
            user.getAsJsonObject("state").add("sections", links);
        }
        JsonObject result = user != null ? user.getAsJsonObject("state").deepCopy() : new JsonObject();
        result.addProperty("success", user != null);
        return result;
    }

    /** The caller joins the community group "target": its "members" get the caller's uid. */
    private Object joinCommunity(Call call) {
        JsonObject section = sections.get(call.param("target"));
        boolean ok = section != null && section.get("feedType").getAsString().equals("community");
        if (ok) {
            JsonArray members = section.has("members") ? section.getAsJsonArray("members") : new JsonArray();
            members.add(call.uid);
            section.add("members", members);
        }
        return answer(ok, "not a community group");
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

    /** The board "boardId" with its sources ("sources": section ids) and version; without a boardId, the boards of [uid]. */
    private Object board(String boardId, String uid) {
        JsonArray results = new JsonArray();
        for (JsonObject section : sections.values()) {
            if (section.has("boardId") && (boardId == null ? section.has("ownerUid") && section.get("ownerUid").getAsString().equals(uid) : section.get("boardId").getAsString().equals(boardId))) {
                JsonObject board = link(section);
                board.add("boardId", section.get("boardId"));
                board.addProperty("version", section.has("version") ? section.get("version").getAsInt() : 1);
                board.add("description", section.get("description"));
                board.add("rootTopic", section.has("rootTopic") ? link(sections.get(section.get("rootTopic").getAsString())) : null);
                JsonArray subsections = new JsonArray();
                for (JsonElement id : section.has("sources") ? section.getAsJsonArray("sources") : new JsonArray()) {
                    JsonObject source = sections.get(id.getAsString());
                    subsections.add(source != null ? link(source) : null);
                }
                board.add("subsections", subsections);
                results.add(board);
            }
        }
        JsonObject result = answer(boardId == null || !results.isEmpty(), "unknown board " + boardId);
        result.add("results", results);
        return result;
    }

    /** The content guide of the section "section" (a topic package): one group listing its sources. */
    private Object sectionContentGuide(Call call) {
        JsonObject section = sections.get(call.param("section"));
        JsonObject group = new JsonObject();
        group.addProperty("title", "In this package");
        JsonArray links = new JsonArray();
        for (JsonElement id : section != null && section.has("sources") ? section.getAsJsonArray("sources") : new JsonArray()) {
            JsonObject source = link(sections.get(id.getAsString()));
            source.add("description", sections.get(id.getAsString()).get("description"));
            links.add(source);
        }
        group.add("sections", links);
        JsonArray groups = new JsonArray();
        groups.add(group);
        JsonObject result = answer(section != null, "unknown section");
        result.add("groups", groups);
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
                section.add("sources", sources);
                section.addProperty("version", (section.has("version") ? section.get("version").getAsInt() : 1) + 1);
            }
        }
        return call.param("boardId") == null ? answer(false, "no boardId") : board(call.param("boardId"), null);
    }

    /** A new board of the caller's, titled "title" (else after its "rootTopic"), with the sources "addSection". */
    private Object createBoard(Call call) {
        JsonObject topic = sections.get(call.param("rootTopic"));
        String boardId = "b" + (sections.size() + 1);
        JsonObject board = new JsonObject();
        board.addProperty("remoteid", "board_" + boardId);
        board.addProperty("title", call.param("title") != null ? call.param("title") : topic != null ? topic.get("title").getAsString() : "Board");
        board.addProperty("feedType", "board");
        board.addProperty("boardId", boardId);
        board.addProperty("ownerUid", call.uid);
        if (topic != null) board.addProperty("rootTopic", call.param("rootTopic"));
        JsonArray sources = new JsonArray();
        call.params.getOrDefault("addSection", List.of()).stream().filter(sections::containsKey).forEach(sources::add);
        board.add("sources", sources);
        board.add("items", topic != null ? topic.getAsJsonArray("items").deepCopy() : new JsonArray());
        sections.put("board_" + boardId, board);
        return board(boardId, null);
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

    /** Sets the caption ("message") of the item "oid" in the magazine "sectionid", for its owner. */
    private Object editItem(Call call) {
        JsonObject section = sections.get(call.param("sectionid"));
        JsonObject item = items.get(call.param("oid"));
        if (section == null || !section.has("ownerUid") || !call.uid.equals(section.get("ownerUid").getAsString())) {
            return answer(false, "Only the magazine's owner can edit its items.");
        }
        boolean held = item != null && section.getAsJsonArray("items").contains(new com.google.gson.JsonPrimitive(call.param("oid")));
        if (held) {
            item.addProperty("plainText", call.param("message"));
        }
        return answer(held, "Not in this magazine.");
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
            java.util.regex.Matcher profile = java.util.regex.Pattern.compile("flipboard-_posts_:m:(.+)-0").matcher(oid);
            if (profile.matches()) {
                item.add("profileMetrics", profileMetrics(profile.group(1)));
            }
            list.add(item);
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.add("items", list);
        return result;
    }

    /** A user's counts: followers, flips, likes and storyboards. */
    private JsonArray profileMetrics(String uid) {
        JsonObject user = users.get(uid);
        Map<String, Long> counts = new LinkedHashMap<>();
        counts.put("follower", user != null && user.has("followers") ? (long) user.getAsJsonArray("followers").size() : 0L);
        counts.put("articles", items.values().stream().filter(i -> i.has("flippedBy") && i.get("flippedBy").getAsString().equals(uid)).count());
        counts.put("favorite", likes.values().stream().filter(uids -> uids.contains(uid)).count());
        counts.put("packageCount", (long) ownedStoryboards(uid).size());
        JsonArray metrics = new JsonArray();
        counts.forEach((type, count) -> {
            JsonObject metric = new JsonObject();
            metric.addProperty("type", type);
            metric.addProperty("raw", count);
            metric.addProperty("value", String.valueOf(count));
            metrics.add(metric);
        });
        return metrics;
    }

    private JsonArray ownedStoryboards(String uid) {
        JsonArray packages = new JsonArray();
        sections.values().stream().filter(s -> s.get("feedType").getAsString().equals("storyboard") && s.has("ownerUid")
                && s.get("ownerUid").getAsString().equals(uid)).forEach(s -> packages.add(link(s)));
        return packages;
    }

    private Object listPackages(Call call) {
        JsonObject result = answer(true, null);
        result.add("packages", ownedStoryboards(call.uid));
        return result;
    }

    /** The users who follow "serviceUserid" (seed "followers"). */
    private Object followers(Call call) {
        JsonObject user = users.get(call.param("serviceUserid"));
        JsonArray list = new JsonArray();
        for (JsonElement uid : user != null && user.has("followers") ? user.getAsJsonArray("followers") : new JsonArray()) {
            JsonObject follower = users.get(uid.getAsString()).deepCopy();
            follower.remove("sections");
            list.add(follower);
        }
        JsonObject result = answer(user != null, "unknown user");
        result.add("items", list);
        return result;
    }

    /** A new empty magazine of the caller, titled "title". */
    private Object createMagazine(Call call) {
        String title = call.param("title");
        boolean ok = users.containsKey(call.uid) && title != null && !title.isBlank();
        if (ok) {
            JsonObject magazine = new JsonObject();
            String id = "mag_" + (sections.size() + 1);
            magazine.addProperty("remoteid", id);
            magazine.addProperty("title", title);
            magazine.addProperty("feedType", "magazine");
            magazine.addProperty("magazineTarget", "m" + (sections.size() + 1));
            magazine.addProperty("ownerUid", call.uid);
            magazine.add("items", new JsonArray());
            sections.put(id, magazine);
        }
        return answer(ok, "no title");
    }

    /** Item id to its comments, oldest first (seed "comments"); a reply names its comment in "parentId". */
    final Map<String, List<JsonObject>> comments = new HashMap<>();

    public synchronized List<JsonObject> commentsOf(String oid) {
        return new ArrayList<>(comments.getOrDefault(oid, List.of()));
    }

    /** A user as the author of a commentary entry: name, username, profile link and avatar. */
    private JsonObject author(String uid, String type) {
        JsonObject user = users.get(uid);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", type + "_" + uid);
        entry.addProperty("type", type);
        entry.addProperty("userid", uid);
        entry.addProperty("authorDisplayName", user.get("name").getAsString());
        entry.addProperty("authorUsername", user.get("username").getAsString());
        JsonObject image = new JsonObject();
        image.addProperty("smallURL", baseUrl() + "image/" + Integer.toHexString(0x406080 + Math.floorMod(uid.hashCode(), 0x3f3f3f)) + "/64x64.png");
        entry.add("authorImage", image);
        JsonObject link = new JsonObject();
        link.addProperty("remoteid", "flipboard/user/" + uid);
        link.addProperty("feedType", "profile");
        link.addProperty("title", user.get("name").getAsString());
        link.addProperty("userID", uid);
        entry.add("authorSectionLink", link);
        return entry;
    }

    /** The comments of the item "oid" that the user may see (none by users they blocked), each reply after its comment. */
    private JsonArray thread(String uid, String oid) {
        List<JsonObject> all = comments.getOrDefault(oid, List.of());
        JsonArray list = new JsonArray();
        for (JsonObject top : all) {
            if (top.has("parentId")) continue;
            for (JsonObject comment : all) {
                boolean inThread = comment == top || comment.has("parentId") && comment.get("parentId").getAsString().equals(top.get("id").getAsString());
                if (inThread && !blockedBy(uid).contains(comment.get("userid").getAsString())) {
                    JsonObject entry = author(comment.get("userid").getAsString(), "comment");
                    comment.entrySet().forEach(e -> entry.add(e.getKey(), e.getValue()));
                    list.add(entry);
                }
            }
        }
        return list;
    }

    private Object comments(Call call) {
        JsonObject item = counts(call.uid, call.param("oid"));
        item.add("commentary", thread(call.uid, call.param("oid")));
        JsonObject result = answer(true, null);
        JsonArray items = new JsonArray();
        items.add(item);
        result.add("items", items);
        return result;
    }

    /**
     * A new comment by the caller on the item "oid" (a reply when "parent" names one), with its mention
     * "link"s (JSON section links). A text with a hurtful word is refused unless "force" is true.
     */
    private Object reply(Call call) {
        String text = call.param("text") == null ? "" : call.param("text").trim();
        if (!items.containsKey(call.param("oid")) || !users.containsKey(call.uid) || text.isEmpty()) {
            return answer(false, text.isEmpty() ? "A comment needs some text." : "This item can't take comments.");
        }
        if (!"true".equals(call.param("force")) && text.toLowerCase().matches("(?s).*\\b(idiot|stupid)\\b.*")) {
            JsonObject result = answer(false, "This comment may be hurtful to others. Post it anyway?");
            JsonObject toxic = new JsonObject();
            toxic.addProperty("toxic", true);
            result.add("result", toxic);
            return result;
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", "cm" + (comments.values().stream().mapToInt(List::size).sum() + 1) + "_" + call.uid);
        comment.addProperty("userid", call.uid);
        comment.addProperty("plainText", text);
        comment.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        String parent = call.param("parent");
        if (parent != null && !parent.isEmpty()) comment.addProperty("parentId", parent);
        JsonArray links = new JsonArray();
        call.params.getOrDefault("link", List.of()).forEach(link -> links.add(JsonParser.parseString(link)));
        comment.add("sectionLinks", links);
        comments.computeIfAbsent(call.param("oid"), k -> new ArrayList<>()).add(comment);
        JsonObject result = answer(true, null);
        result.add("result", comment);
        return result;
    }

    /** Removes the caller's own comment "target" from the item "oid". */
    private Object removeReply(Call call) {
        boolean removed = comments.getOrDefault(call.param("oid"), new ArrayList<>()).removeIf(c ->
                c.get("id").getAsString().equals(call.param("target")) && c.get("userid").getAsString().equals(call.uid));
        return answer(removed, "Only your own comments can be deleted.");
    }

    /** The flips of the item "oid": the other items of the users' own sections flipped with its link, each with its section. */
    private JsonArray flips(String oid) {
        JsonArray entries = new JsonArray();
        JsonObject original = items.get(oid);
        for (JsonObject section : sections.values()) {
            for (JsonElement id : section.has("ownerUid") ? section.getAsJsonArray("items") : new JsonArray()) {
                JsonObject flip = items.get(id.getAsString());
                if (original != null && original.has("sourceURL") && flip != null && flip != original && flip.has("flippedBy")
                        && original.get("sourceURL").equals(flip.get("sourceURL"))) {
                    JsonObject entry = author(flip.get("flippedBy").getAsString(), "share");
                    entry.addProperty("id", flip.get("id").getAsString());
                    entry.add("section", link(section));
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    /** The likes ("like") and flips ("share", with the magazine) of the items "oid". */
    private Object socialActivity(Call call) {
        JsonArray list = new JsonArray();
        for (String oid : call.params.getOrDefault("oid", List.of())) {
            JsonArray entries = new JsonArray();
            likes.getOrDefault(oid, Set.of()).forEach(uid -> entries.add(author(uid, "like")));
            entries.addAll(flips(oid));
            JsonObject item = new JsonObject();
            item.addProperty("id", oid);
            item.add("commentary", entries);
            list.add(item);
        }
        JsonObject result = answer(true, null);
        result.add("items", list);
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, List<String>> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod())) {
            InputStream body = exchange.getRequestBody();
            boolean deflated = "deflate".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            parse(new String((deflated ? new java.util.zip.InflaterInputStream(body) : body).readAllBytes(), StandardCharsets.UTF_8), params);
        }
        String[] segments = path.replaceFirst("^/v1/", "").split("/");
        String uid = segments.length > 2 ? URLDecoder.decode(segments[segments.length - 1], StandardCharsets.UTF_8) : null;
        String endpoint = segments.length > 2 ? String.join("/", List.of(segments).subList(0, segments.length - 1)) : String.join("/", segments);
        Endpoint handler = endpoints.get(endpoint);
        int status = 200;
        String body;
        Object answer = null;
        synchronized (this) {
            Call call = new Call(endpoint, uid, params);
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
