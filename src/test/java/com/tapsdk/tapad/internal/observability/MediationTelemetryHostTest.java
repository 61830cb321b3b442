/*
 * Drives MediationTelemetryHost end to end under Robolectric against a local HTTP server. The
 * server records each POST body and answers with the status in answer. setUp points the
 * telemetry.endpoint property at that server and initializes the host with 77, enabled under
 * version v1 with empty lists. Each test triggers reports or core emissions and reads the posted
 * events back through events or hashes. Those helpers block for each POST, so the assertions
 * follow the order of delivery.
 */
package com.tapsdk.tapad.internal.observability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediationTelemetryHostTest {
    // Event hashes (CRC32) of facts 1, 2, 3, 60, 1001: 83dcefb7 1ad5be0d 6dd28e9b ee1cb326 c3209381.
    private static final List<String> NONE = Collections.emptyList();
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * volatile because tests set it while the server's handler thread reads it; 204 is a 2xx
     * answer, so posts succeed by default.
     */
    private volatile int answer = 204;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
            // Queued once answered, so no test ends before its delivery.
            posts.add(body);
        });
        server.start();
        System.setProperty("telemetry.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // One client serves all tests; each leaves its buffer empty. Only one calls onOriginReady.
        MediationTelemetryHost.initialize(RuntimeEnvironment.getApplication(), 77);
        MediationTelemetryHost.applyRemoteConfiguration("v1", NONE, NONE, true, 0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void reportPostsProjectedFactWithMediaId() throws Exception {
        MediationTelemetryHost.report(1001, Collections.singletonMap("slot", "banner"));
        JSONObject post = new JSONObject(posts.poll(5, TimeUnit.SECONDS));
        assertEquals("dirichlet_adn", post.getString("client_id"));
        assertEquals("v1", post.getString("config_version"));
        JSONObject event = post.getJSONArray("events").getJSONObject(0);
        assertEquals("c3209381", event.getString("event_hash"));
        JSONObject fields = event.getJSONObject("fields");
        assertEquals("banner", fields.getString("slot"));
        // The value arrives as the string "77", although initialize was given the int 77.
        assertEquals("77", fields.getString("media_id"));
    }

    @Test
    public void sdkInitIsReportedOnceAndRetriedAfterFailure() throws Exception {
        MediationTelemetryHost.applyRemoteConfiguration("v1", NONE, NONE, false, 0);
        // Configured but disabled: the report fails and waits for the next trigger.
        MediationTelemetryHost.onOriginReady();
        MediationTelemetryHost.applyRemoteConfiguration("v2", NONE, NONE, true, 0);
        MediationTelemetryHost.onOriginReady();
        MediationTelemetryHost.report(1001, null);
        // Exactly one onOriginReady event comes before the report's: the disabled attempt posted
        // nothing and the retry posted it once.
        assertEquals(Arrays.asList("ee1cb326", "c3209381"), hashes(2));
    }

    @Test
    public void coreEnvelopesGetOriginFieldsExceptScreenshots() throws Exception {
        CoreMediationTelemetryBridge.emitEnvelope(envelope("e1", "0badc0de"));
        CoreMediationTelemetryBridge.emitEnvelope(envelope("e2", "bff5f677"));
        List<JSONObject> events = events(2);
        assertEquals("77", events.get(0).getJSONObject("fields").getString("media_id"));
        // The two envelopes differ only in id and hash, and the test expects origin fields on the
        // first but not on the second.
        assertFalse(events.get(1).getJSONObject("fields").has("media_id"));
        // Both were acknowledged, so the core's outbox is empty.
        JSONObject input = new JSONObject().put("fact_code", 1);
        // Any fact_code above 0 works here; it only makes projectEvent return the outbox as
        // telemetry_events.
        assertEquals(0, MediationRuntimeCoreBridge.projectEvent(input).output.getJSONArray("telemetry_events").length());
    }

    @Test
    public void coreStatusEventIsPosted() throws Exception {
        CoreMediationTelemetryBridge.emitStatusEvent("5a5a5a5a", Collections.singletonMap("state", "ready"));
        JSONObject event = events(1).get(0);
        assertEquals("5a5a5a5a", event.getString("event_hash"));
        // os_type was absent from the status map, so the host is expected to add it.
        assertEquals("android", event.getJSONObject("fields").getString("os_type"));
    }

    @Test
    public void blacklistedOrDisabledEventsAreNotPosted() throws Exception {
        MediationTelemetryHost.applyRemoteConfiguration("v1", NONE, Arrays.asList("83dcefb7"), true, 0);
        MediationTelemetryHost.report(1, null);
        MediationTelemetryHost.report(2, null);
        // The blacklisted hash drops the first report, so only the second is posted.
        assertEquals(Arrays.asList("1ad5be0d"), hashes(1));
        MediationTelemetryHost.applyRemoteConfiguration("v1", NONE, NONE, false, 0);
        // Off the main thread the report is not deferred, so it meets this configuration.
        Thread app = new Thread(() -> MediationTelemetryHost.report(2, null));
        app.start();
        app.join();
        MediationTelemetryHost.applyRemoteConfiguration("v1", NONE, NONE, true, 0);
        MediationTelemetryHost.report(3, null);
        // Only the third report's hash arrives, so the report made while disabled was dropped
        // rather than buffered for later.
        assertEquals(Arrays.asList("6dd28e9b"), hashes(1));
    }

    @Test
    public void failedPostKeepsEventsForNextDelivery() throws Exception {
        answer = 500;
        MediationTelemetryHost.report(1, null);
        // The 500 answer still receives the event, but the event stays buffered.
        assertEquals(Arrays.asList("83dcefb7"), hashes(1));
        answer = 204;
        MediationTelemetryHost.report(2, null);
        // The next delivery resends the kept event together with the new one in a single POST.
        assertEquals(Arrays.asList("83dcefb7", "1ad5be0d"), hashes(2));
    }

    @Test
    public void sdkIdentityNeverOverwritesMediaId() {
        Map<String, Object> fields = new HashMap<>(Collections.singletonMap("media_id", "5"));
        // The 6 is ignored because media_id is already present.
        assertEquals("5", MediationTelemetryHost.addSdkIdentityIfAbsent(fields, 6).get("media_id"));
    }

    /** The events of the next POSTs, until there are n. */
    private List<JSONObject> events(int n) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // One POST may carry several events, so the list can end with more than n entries.
        while (events.size() < n) {
            String post = posts.poll(5, TimeUnit.SECONDS);
            // Each POST is awaited for at most five seconds.
            assertNotNull("missing POST", post);
            JSONArray array = new JSONObject(post).getJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                events.add(array.getJSONObject(i));
            }
        }
        return events;
    }

    private List<String> hashes(int n) throws Exception {
        List<String> hashes = new ArrayList<>();
        events(n).forEach(event -> hashes.add(event.optString("event_hash")));
        return hashes;
    }

    private static JSONObject envelope(String id, String hash) throws Exception {
        // Built as literal JSON whose fields object holds only step 1.
        return new JSONObject("{\"event_id\":\"" + id + "\",\"event_hash\":\"" + hash + "\",\"fields\":{\"step\":1}}");
    }
}
