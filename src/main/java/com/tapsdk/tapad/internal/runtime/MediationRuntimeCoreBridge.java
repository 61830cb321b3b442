/*
 * Projects fact and status inputs into JSON outputs and keeps a process-wide outbox of envelopes.
 * Envelopes enter through enqueue when the telemetry bridge emits them. They appear in every
 * projectEvent output as telemetry_events and leave only when acknowledgeEvent receives their
 * event_id. The outbox methods share the class lock; projectOriginFields touches no shared state.
 */
package com.tapsdk.tapad.internal.runtime;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the product's native mediation core, in plain Java: projects facts and status
 * events, and keeps the outbox of envelopes ({event_id, event_hash, fields}) not yet delivered.
 */
public final class MediationRuntimeCoreBridge {
    // Keyed by event_id, in the order emitted; guarded by the class lock.
    private static final Map<String, JSONObject> OUTBOX = new LinkedHashMap<>();

    private MediationRuntimeCoreBridge() {
    }

    /** Input {fact_code, event_time_ms, os_type, fields}; output {event_hash, fields, telemetry_events}. */
    public static synchronized Result projectEvent(JSONObject input) {
        // optInt yields 0 for a missing or non-numeric fact_code, so such input fails the same way
        // a negative code does.
        int factCode = input.optInt("fact_code");
        if (factCode <= 0) {
            return new Result(null);
        }
        try {
            // The caller's fields are copied, and fact_code, event_time_ms and os_type overwrite
            // any fields of the same name.
            JSONObject fields = copy(input.optJSONObject("fields"))
                    .put("fact_code", factCode)
                    .put("event_time_ms", input.opt("event_time_ms"))
                    .put("os_type", input.opt("os_type"));
            CRC32 crc = new CRC32();
            // The hash depends only on the decimal text of the code: fact 1001 hashes the bytes
            // "1001", written as eight lowercase hex digits with leading zeros.
            crc.update(String.valueOf(factCode).getBytes(StandardCharsets.UTF_8));
            // telemetry_events is a copy of the outbox in emit order, taken under the lock.
            return new Result(new JSONObject()
                    .put("event_hash", String.format("%08x", crc.getValue()))
                    .put("fields", fields)
                    .put("telemetry_events", new JSONArray(OUTBOX.values())));
        } catch (JSONException e) {
            return new Result(null);
        }
    }

    /** Output {fields}: the status with os_type and event_time_ms where absent. */
    public static Result projectOriginFields(JSONObject status) {
        try {
            JSONObject fields = copy(status);
            if (!fields.has("os_type")) {
                fields.put("os_type", "android");
            }
            if (!fields.has("event_time_ms")) {
                fields.put("event_time_ms", System.currentTimeMillis());
            }
            return new Result(new JSONObject().put("fields", fields));
        } catch (JSONException e) {
            return new Result(null);
        }
    }

    public static synchronized void acknowledgeEvent(String eventId) {
        OUTBOX.remove(eventId);
    }

    /** Holds an emitted envelope until it is acknowledged. */
    static synchronized void enqueue(JSONObject envelope) {
        // A missing event_id becomes the empty string, so envelopes without one replace each
        // other; a repeated id replaces the envelope but keeps its original place in the order.
        OUTBOX.put(envelope.optString("event_id"), envelope);
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return object == null ? new JSONObject() : new JSONObject(object.toString());
    }

    public static final class Result {
        public final JSONObject output;

        Result(JSONObject output) {
            this.output = output;
        }

        public boolean isSuccess() {
            return output != null;
        }
    }
}
