/*
 * Collects the events that pass the configured filters into a bounded in-memory buffer and sends
 * the whole buffer as one JSON POST from a single shared worker thread. Every accepted event
 * queues a delivery. Because the worker runs tasks one at a time, a delivery that finds the buffer
 * already drained returns without a request. The endpoint is read at each delivery, so setting it
 * later still sends events that are buffered. track relies on updateConfiguration having set the
 * filter lists.
 */
package com.tapsdk.tapad.internal.telemetry;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers tracked events and POSTs them as JSON to the URL in the system property
 * {@code telemetry.endpoint} (unset: nothing is sent), on one worker thread.
 */
public final class AndroidTelemetryTransport {
    private static final String TAG = "AndroidTelemetryTransport";
    // Events held at most; track() refuses more until a delivery drains the buffer.
    private static final int CAPACITY = 200;
    /**
     * Shared by every client, so the deliveries and deferred tasks of all clients run in order on
     * one thread.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final String clientId;
    private final boolean debug;
    /**
     * Guarded by synchronizing on itself, since caller threads and the worker both read and change
     * it.
     */
    private final List<JSONObject> buffer = new ArrayList<>();
    private volatile boolean configured;
    private volatile boolean enabled;
    private volatile String configVersion;
    private volatile int abGroup;
    private volatile List<String> whitelist;
    private volatile List<String> blacklist;

    private AndroidTelemetryTransport(String clientId, boolean debug) {
        this.clientId = clientId;
        this.debug = debug;
    }

    /** {@code debug} logs each delivery. */
    public static AndroidTelemetryTransport createAndroid(Context context, String clientId, boolean debug) {
        return new AndroidTelemetryTransport(clientId, debug);
    }

    public void updateConfiguration(String configVersion, int abGroup, List<String> whitelist,
            List<String> blacklist, boolean enabled) {
        this.configVersion = configVersion;
        this.abGroup = abGroup;
        this.whitelist = whitelist == null ? Collections.emptyList() : whitelist;
        this.blacklist = blacklist == null ? Collections.emptyList() : blacklist;
        this.enabled = enabled;
        // Written last: as a volatile write, it makes the values above visible to any thread that
        // then reads configured as true.
        configured = true;
    }

    public boolean isConfigured() {
        return configured;
    }

    /** False when the configuration filters the event out or the buffer is full. */
    public boolean track(String eventHash, Map<String, Object> fields, int count) {
        // A non-empty whitelist admits only the hashes it lists, and the blacklist wins over it:
        // with whitelist [a] and blacklist [a], hash a is refused.
        if (!enabled || (!whitelist.isEmpty() && !whitelist.contains(eventHash))
                || blacklist.contains(eventHash)) {
            return false;
        }
        Map<String, Object> event = new HashMap<>();
        event.put("event_hash", eventHash);
        event.put("count", count);
        event.put("fields", fields);
        // The capacity check and the add share the lock, so concurrent calls to track cannot
        // overfill the buffer.
        synchronized (buffer) {
            if (buffer.size() >= CAPACITY) {
                return false;
            }
            buffer.add(new JSONObject(event));
        }
        requestCapacityDelivery();
        return true;
    }

    public void requestCapacityDelivery() {
        WORKER.execute(this::deliver);
    }

    /** Sends the buffer; the sent events leave it only on a 2xx answer. */
    private void deliver() {
        String endpoint = System.getProperty("telemetry.endpoint");
        List<JSONObject> batch;
        synchronized (buffer) {
            // The POST is sent from a copy, so tracking can continue while the request is in
            // flight.
            batch = new ArrayList<>(buffer);
        }
        if (endpoint == null || batch.isEmpty()) {
            return;
        }
        try {
            // config_version and ab_group are the values current at delivery, not at the time each
            // event was tracked.
            byte[] body = new JSONObject()
                    .put("client_id", clientId)
                    .put("config_version", configVersion)
                    .put("ab_group", abGroup)
                    .put("events", new JSONArray(batch))
                    .toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (debug) {
                Log.d(TAG, "delivered " + batch.size() + " events: HTTP " + code);
            }
            // batch holds the same objects as the buffer, so removeAll drops exactly the events
            // that were sent and keeps any tracked during the request.
            if (code / 100 == 2) {
                synchronized (buffer) {
                    buffer.removeAll(batch);
                }
            }
        } catch (IOException | JSONException e) {
            // The events stay for the next delivery.
        }
    }

    /** On the main thread, runs the task on the worker and returns true; elsewhere false. */
    public static boolean deferFromMain(Runnable task) {
        // Looper.myLooper() is null on a thread without a looper, which also counts as off the
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        WORKER.execute(task);
        return true;
    }

    /** Tracks the envelope's fields (projected when a projector is given), then acknowledges it. */
    public static boolean deliverCoreEnvelope(AndroidTelemetryTransport client, JSONObject envelope,
            UnaryOperator<Map<String, Object>> projector, Consumer<String> acknowledger) {
        // Returning false without calling acknowledger leaves the envelope unacknowledged; the
        // same happens when the projector returns null or track refuses the event.
        if (client == null || !client.isConfigured()) {
            return false;
        }
        JSONObject object = envelope.optJSONObject("fields");
        // A missing fields object becomes an empty map; a missing event_hash or event_id becomes
        // the empty string.
        Map<String, Object> fields = jsonObjectToMap(object == null ? new JSONObject() : object);
        if (projector != null) {
            fields = projector.apply(fields);
        }
        if (fields == null || !client.track(envelope.optString("event_hash"), fields, 1)) {
            return false;
        }
        // The acknowledgement comes only after a successful track, so the event is buffered before
        // it can leave its caller's outbox.
        acknowledger.accept(envelope.optString("event_id"));
        return true;
    }

    /**
     * Shallow: nested objects and arrays stay as JSONObject and JSONArray values.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.opt(key));
        }
        return map;
    }
}
