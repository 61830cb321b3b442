/*
 * Holds three process-wide sinks in static fields, set by the install calls and read by each emit.
 * Before a sink is installed, status events and facts are dropped. Envelopes are still queued in
 * the core's outbox and stay there until they are acknowledged.
 */
package com.tapsdk.tapad.internal.runtime;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.json.JSONObject;

/** The core's route into the telemetry host: the host installs sinks, the core emits to them. */
public final class CoreMediationTelemetryBridge {
    /**
     * volatile, so a sink installed on one thread is seen by emits on other threads; installing
     * again replaces the sink.
     */
    private static volatile BiConsumer<String, Map<String, Object>> statusSink;
    private static volatile BiConsumer<Integer, Map<String, Object>> factSink;
    private static volatile Predicate<JSONObject> envelopeSink;

    private CoreMediationTelemetryBridge() {
    }

    public static void install(BiConsumer<String, Map<String, Object>> sink) {
        statusSink = sink;
    }

    public static void installFactSink(BiConsumer<Integer, Map<String, Object>> sink) {
        factSink = sink;
    }

    public static void installEnvelopeSink(Predicate<JSONObject> sink) {
        envelopeSink = sink;
    }

    public static void emitStatusEvent(String eventHash, Map<String, Object> status) {
        if (statusSink != null) {
            statusSink.accept(eventHash, status);
        }
    }

    public static void emitFact(int factCode, Map<String, Object> fields) {
        if (factSink != null) {
            factSink.accept(factCode, fields);
        }
    }

    /** The envelope stays in the core's outbox until the sink delivers and acknowledges it. */
    public static void emitEnvelope(JSONObject envelope) {
        // Queued first, so the envelope is in the outbox even when no sink is installed or the
        // predicate returns false; its result is ignored.
        MediationRuntimeCoreBridge.enqueue(envelope);
        if (envelopeSink != null) {
            envelopeSink.test(envelope);
        }
    }
}
