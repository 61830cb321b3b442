/*
 * Bridges Android callers and a native telemetry transport. It creates a single
 * AndroidTelemetryTransport, projects fact codes and status maps through
 * MediationRuntimeCoreBridge into hashed events with fields, and tracks those events on the
 * transport. Loading the class registers three callbacks with CoreMediationTelemetryBridge, so
 * core-side status events, facts and ready-made envelopes all flow into this class. report,
 * deliverCoreEvent and reportCoreStatusEvent copy their input and let
 * AndroidTelemetryTransport.deferFromMain re-run the call when needed. Nothing is tracked until
 * initialize has created the client and the transport reports itself configured.
 */
package com.tapsdk.tapad.internal.observability;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.telemetry.AndroidTelemetryTransport;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android host boundary around the shared Rust telemetry transport.
 */
public final class MediationTelemetryHost {
    private static final String TAG = "MediationTelemetryHost";
    private static final String CLIENT_ID = "dirichlet_adn";
    // Events with this hash skip origin-field projection.
    private static final String SCREENSHOT_EVENT_HASH = "bff5f677";
    /**
     * Null until initialize succeeds. Each method reads it once into a local, so a concurrent
     * change cannot alter the client mid-call.
     */
    private static volatile AndroidTelemetryTransport client;
    private static volatile long sdkMediaId;
    /**
     * Lets only one thread run initialize at a time; any other caller returns at once without
     * waiting.
     */
    private static final AtomicBoolean INITIALIZING = new AtomicBoolean();
    private static volatile boolean originReady;
    /**
     * REPORTING guards an attempt that is in progress, while REPORTED is set only after a
     * successful report.
     */
    private static final AtomicBoolean SDK_INIT_REPORTING = new AtomicBoolean();
    private static final AtomicBoolean SDK_INIT_REPORTED = new AtomicBoolean();

    static {
        // Runs once when the class is initialized, so the bridge can reach these handlers before
        // initialize is ever called.
        CoreMediationTelemetryBridge.install(MediationTelemetryHost::reportCoreStatusEvent);
        CoreMediationTelemetryBridge.installFactSink(MediationTelemetryHost::report);
        CoreMediationTelemetryBridge.installEnvelopeSink(MediationTelemetryHost::deliverCoreEvent);
    }

    private MediationTelemetryHost() {
    }

    /**
     * Changes the given map in place and returns it. Example: media_id "" with mediaId 42 becomes
     * "42", while mediaId 0 leaves the map untouched; a non-empty media_id is never replaced.
     */
    public static Map<String, Object> addSdkIdentityIfAbsent(Map<String, Object> fields, long mediaId) {
        if (fields == null) {
            return null;
        }
        Object existing = fields.get("media_id");
        if ((existing == null || String.valueOf(existing).isEmpty()) && mediaId > 0) {
            fields.put("media_id", String.valueOf(mediaId));
        }
        return fields;
    }

    public static void applyRemoteConfiguration(
            String configVersion,
            List<String> whitelist,
            List<String> blacklist,
            boolean telemetryEnabled,
            int clientPolicyAbGroup
    ) {
        // Does nothing before initialize has created a client.
        AndroidTelemetryTransport current = client;
        if (current == null) {
            return;
        }
        try {
            current.updateConfiguration(
                    configVersion,
                    clientPolicyAbGroup,
                    whitelist,
                    blacklist,
                    telemetryEnabled
            );
            // The one-time init report needs a configured client, so it is retried after every
            // configuration update.
            tryReportSdkInit();
        } catch (Throwable throwable) { // Best effort.
        }
    }

    public static boolean deliverCoreEvent(JSONObject envelope) {
        if (envelope == null) {
            return false;
        }
        final JSONObject captured;
        try {
            // Round-trips the envelope through its string form, so a deferred run works on a
            // snapshot that later changes to the caller's object cannot reach.
            captured = new JSONObject(envelope.toString());
        } catch (Throwable throwable) {
            return false;
        }
        // A true result here means the event was handed off for a later run, not that it was
        // delivered.
        if (AndroidTelemetryTransport.deferFromMain(() -> deliverCoreEvent(captured))) {
            return true;
        }
        String coreEventHash = envelope.optString("event_hash", "");
        return AndroidTelemetryTransport.deliverCoreEnvelope(
                client,
                envelope,
                SCREENSHOT_EVENT_HASH.equals(coreEventHash) ? null : MediationTelemetryHost::projectCoreOriginFields,
                MediationRuntimeCoreBridge::acknowledgeEvent
        );
    }

    /** Delivers each envelope; returns true only if all were delivered. */
    public static boolean deliverCoreEvents(JSONArray events) {
        if (events == null || events.length() == 0) {
            return true;
        }
        boolean delivered = true;
        for (int index = 0; index < events.length(); index++) {
            // &= does not short-circuit, so every envelope is attempted even after a failure. A
            // non-object entry comes back null from optJSONObject and counts as a failure.
            delivered &= deliverCoreEvent(events.optJSONObject(index));
        }
        return delivered;
    }

    public static void initialize(Context context, long mediaId) {
        if (client != null) {
            return;
        }
        // If the context is null or another thread holds the flag, this call returns without a
        // client.
        if (context == null || !INITIALIZING.compareAndSet(false, true)) {
            return;
        }
        try {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                return;
            }
            AndroidTelemetryTransport created = AndroidTelemetryTransport.createAndroid(
                    applicationContext,
                    CLIENT_ID,
                    false
            );
            if (created == null) {
                throw new IllegalStateException("Rust telemetry core is unavailable");
            }
            // Written before the volatile client, so any thread that reads the new client also
            // sees this media id.
            sdkMediaId = mediaId;
            client = created;
        } catch (Throwable throwable) {
            // Any failure, including a missing native core, leaves client null so a later call can
            // try again.
            client = null;
        } finally {
            // Also runs on the early return for a null application context, so the flag never
            // stays set.
            INITIALIZING.set(false);
        }
    }

    /** Marks the origin as ready and attempts the one-time SDK init report. */
    public static void onOriginReady() {
        originReady = true;
        tryReportSdkInit();
    }

    private static Map<String, Object> projectCoreOriginFields(Map<String, Object> status) {
        try {
            // A null status is sent as an empty object, and any failure or missing "fields" yields
            // null.
            MediationRuntimeCoreBridge.Result result =
                    MediationRuntimeCoreBridge.projectOriginFields(new JSONObject(status == null ? Collections.emptyMap() : status));
            JSONObject fields = result.isSuccess() ? result.output.optJSONObject("fields") : null;
            return fields == null
                    ? null
                    : addSdkIdentityIfAbsent(AndroidTelemetryTransport.jsonObjectToMap(fields), sdkMediaId);
        } catch (Throwable throwable) {
            return null;
        }
    }

    private static RuntimeProjection projectRuntimeEvent(int factCode, Map<String, Object> fields) {
        try {
            MediationRuntimeCoreBridge.Result result = MediationRuntimeCoreBridge.projectEvent(new JSONObject()
                    .put("fact_code", factCode)
                    .put("event_time_ms", System.currentTimeMillis())
                    .put("os_type", "android")
                    .put("fields", new JSONObject(fields)));
            JSONObject projected = result.isSuccess() ? result.output.optJSONObject("fields") : null;
            String eventHash = result.isSuccess() ? result.output.optString("event_hash", "") : "";
            // A projection needs both a fields object and a non-empty event hash; without either,
            // the fact is dropped.
            if (projected == null || eventHash.isEmpty()) {
                return null;
            }
            return new RuntimeProjection(
                    eventHash,
                    addSdkIdentityIfAbsent(
                            AndroidTelemetryTransport.jsonObjectToMap(projected),
                            sdkMediaId
                    ),
                    result.output.optJSONArray("telemetry_events")
            );
        } catch (Throwable throwable) {
            return null;
        }
    }

    public static void report(int factCode, Map<String, Object> fields) {
        // Non-positive fact codes are ignored.
        if (factCode <= 0) {
            return;
        }
        // The fields are copied before any deferral, so later changes to the caller's map do not
        // reach the deferred run.
        Map<String, Object> captured = fields == null ? Collections.emptyMap() : new HashMap<>(fields);
        // Re-dispatch off the main thread when needed.
        if (AndroidTelemetryTransport.deferFromMain(() -> report(factCode, captured))) {
            return;
        }
        reportFact(factCode, captured);
    }

    private static void reportCoreStatusEvent(String eventHash, Map<String, Object> status) {
        Map<String, Object> captured = status == null ? Collections.emptyMap() : new HashMap<>(status);
        if (AndroidTelemetryTransport.deferFromMain(() -> reportCoreStatusEvent(eventHash, captured))) {
            return;
        }
        submitCoreStatusEvent(eventHash, captured);
    }

    private static boolean reportFact(int factCode, Map<String, Object> fields) {
        AndroidTelemetryTransport current = client;
        // Facts that arrive before the client is configured are dropped, not queued.
        if (current == null || !current.isConfigured()) {
            return false;
        }
        try {
            RuntimeProjection projection = projectRuntimeEvent(factCode, fields);
            if (projection == null) {
                return false;
            }
            // Deliver core events produced by the projection before tracking the fact.
            deliverCoreEvents(projection.events);
            boolean tracked = current.track(projection.eventHash, projection.fields, 1);
            if (!tracked) {
                // Ask the transport to run its own flush path.
                current.requestCapacityDelivery();
            }
            return tracked;
        } catch (Throwable throwable) {
            return false;
        }
    }

    private static void submitCoreStatusEvent(String eventHash, Map<String, Object> status) {
        AndroidTelemetryTransport current = client;
        if (current == null || !current.isConfigured()) {
            return;
        }
        // Status events whose projection fails are dropped rather than sent with raw fields.
        Map<String, Object> absolute = projectCoreOriginFields(status);
        if (absolute != null) {
            current.track(eventHash, absolute, 1);
        }
    }

    private static void tryReportSdkInit() {
        AndroidTelemetryTransport current = client;
        if (!originReady || SDK_INIT_REPORTED.get() || current == null || !current.isConfigured()) {
            return;
        }
        // Stops two threads from both sending the report while an attempt is still running.
        if (!SDK_INIT_REPORTING.compareAndSet(false, true)) {
            return;
        }
        try {
            // Sends fact 60 with no fields. REPORTED is set only on success, so a failed attempt
            // is retried on the next onOriginReady or applyRemoteConfiguration call.
            if (reportFact(60, Collections.emptyMap())) {
                SDK_INIT_REPORTED.set(true);
            }
        } finally {
            SDK_INIT_REPORTING.set(false);
        }
    }

    /**
     * Result of projectRuntimeEvent: the hash to track, the projected fields with media_id added,
     * and any core events to deliver first (possibly null).
     */
    public static final class RuntimeProjection {
        final String eventHash;
        final Map<String, Object> fields;
        final JSONArray events;

        public RuntimeProjection(String eventHash, Map<String, Object> fields, JSONArray events) {
            this.eventHash = eventHash;
            this.fields = fields;
            this.events = events;
        }
    }
}
