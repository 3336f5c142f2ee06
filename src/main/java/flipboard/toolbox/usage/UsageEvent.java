/*
 * Builds an event from enum names or plain strings and keeps its data in insertion order. On
 * submit it appends the event to a static in-memory log and queues one upload on a single
 * background thread. Data keys are always strings, and enum values are stored by name. Each
 * instance is submitted at most once, and submitted() returns a snapshot copy.
 */
package flipboard.toolbox.usage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One usage event: what the user did (action), in which area (category), with its data. Submitted
 * events are kept, in order, in {@link #submitted()}, the app's usage log.
 */
public class UsageEvent {
    public enum EventCategory { general, section, item, alert, profile, magazine, ad }

    public enum EventAction {
        enter, exit, end_of_feed, flip_compose, ad_placement, report, show_less, tap_action, tap_adds, tap_followers,
        tap_item_overflow, tap_likes, tap_report, tap_show_less, tap_view_on_web, tap_fast_section_switcher,
        accept_contributor_invite, associate_board, pagebox_shown, tap_magazines, tap_storyboards
    }

    public enum CommonEventData {
        filter, magazine_id, method, nav_from, number_items, page_num, section_id, success, tap_count, target_id, type,
        item_id, position, ad_id, ad_type, drift, subtype
    }

    public enum EventDataType { edit_sources, private_mag, public_mag, reset_data_and_settings }

    public enum MethodEventData { cover, overflow_menu, mute_profile }

    /** Which part of a list of results the event came from, such as a search filter. */
    public static final class Filter implements java.io.Serializable {
        public final String value;

        public Filter(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Holds every submitted event in submit order for the life of the process; the wrapper locks
     * each call.
     */
    private static final List<UsageEvent> LOG = Collections.synchronizedList(new ArrayList<>());

    public final String action;
    public final String category;
    private final Map<String, Object> data = new LinkedHashMap<>();
    private boolean submitted;

    public UsageEvent(String action, String category) {
        this.action = action;
        this.category = category;
    }

    public static UsageEvent create(EventAction action, EventCategory category) {
        return new UsageEvent(action.name(), category.name());
    }

    /** Sets a value of the event's data; the key is a {@link CommonEventData} or a plain name. */
    public UsageEvent set(Object key, Object value) {
        // Example: set(CommonEventData.section_id, "x") stores under "section_id"; set("page", 3)
        // stores under "page"; a null key becomes "null".
        String name = key instanceof Enum ? ((Enum<?>) key).name() : String.valueOf(key);
        // A null value erases any earlier value, so the map never holds nulls.
        if (value == null) {
            data.remove(name);
        } else {
            data.put(name, value instanceof Enum ? ((Enum<?>) value).name() : value);
        }
        return this;
    }

    public Object get(Object key) {
        // Uses the same key mapping as set, so an enum and its name string find the same entry.
        return data.get(key instanceof Enum ? ((Enum<?>) key).name() : String.valueOf(key));
    }

    public Map<String, Object> getData() {
        // A read-only view, not a copy: later set calls show through it.
        return Collections.unmodifiableMap(data);
    }

    /** Adds the event to the usage log, once. */
    public void submit() {
        // The flag is checked and set under one lock, so concurrent submit calls log and upload
        // the event only once.
        synchronized (this) {
            if (submitted) {
                return;
            }
            submitted = true;
        }
        // Appended outside the instance lock; the synchronized list locks each add itself.
        LOG.add(this);
        // One worker thread means uploads run one at a time, in submit order.
        UPLOADS.execute(this::upload);
    }

    private static final java.util.concurrent.ExecutorService UPLOADS = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * One client for all uploads, so OkHttp reuses its connection pool.
     */
    private static final okhttp3.OkHttpClient CLIENT = new okhttp3.OkHttpClient();

    /** Delivers the event to the usage service, at v1/usage/events of the app's server; a failed delivery is dropped. */
    private void upload() {
        // Category and action are added after the data, so they overwrite any data keys with the
        // same names.
        com.google.gson.JsonObject json = new com.google.gson.Gson().toJsonTree(getData()).getAsJsonObject();
        json.addProperty("event_category", category);
        json.addProperty("event_action", action);
        // Read at upload time, and needs SharedPreferencesProvider.init to have run first.
        String base = flipboard.service.SharedPreferencesProvider.sharedPreferences.getString(
                flipboard.service.FlapClient.PREF_BASE_URL, flipboard.service.FlapClient.DEFAULT_BASE_URL);
        // The path is appended with no separator, so the base must end with a slash.
        okhttp3.Request request = new okhttp3.Request.Builder().url(base + "v1/usage/events")
                .post(new okhttp3.FormBody.Builder().add("event", json.toString()).build()).build();
        // Try-with-resources closes the response without reading its body.
        try (okhttp3.Response ignored = CLIENT.newCall(request).execute()) {
            // Delivered.
        } catch (java.io.IOException | RuntimeException e) {
            android.util.Log.w("usage", "usage event not delivered: " + e);
        }
    }

    /** {@link #submit()}; the flag asks for it to be sent at once (the log here has no batching). */
    public void submit(boolean immediately) {
        submit();
    }

    /** Every submitted event, oldest first. */
    public static List<UsageEvent> submitted() {
        // Copying iterates the list, which for a synchronized list must hold its lock to get a
        // consistent snapshot.
        synchronized (LOG) {
            return new ArrayList<>(LOG);
        }
    }

    @Override
    public String toString() {
        // Example: "section/enter {section_id=x}".
        return category + "/" + action + " " + data;
    }
}
