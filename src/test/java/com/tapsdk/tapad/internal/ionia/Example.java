/*
 * Runs a telemetry start and then a security bundle update under Robolectric. The bundle's
 * version, url and SHA-256 come from the system properties ionia.version, ionia.url and
 * ionia.sha256. Two facts are reported after onOriginReady, and the update is advertised with no
 * size. The run then polls the store until the staged version matches, and prints it.
 */
package com.tapsdk.tapad.internal.ionia;

import android.content.Context;

import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** No test: an SDK start as an app makes it (see the README). */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MediationTelemetryHost.initialize(app, 1001);
        MediationTelemetryHost.applyRemoteConfiguration("example", null, null, true, 0);
        MediationTelemetryHost.onOriginReady();
        MediationTelemetryHost.report(101, Collections.singletonMap("placement", "splash"));
        MediationTelemetryHost.report(102, Collections.singletonMap("load_ms", 42));
        long version = Long.getLong("ionia.version");
        IoniaSecurityUpdater.get(app).maybeUpdate(new IoniaSecurityUpdate(
                version, System.getProperty("ionia.url"), System.getProperty("ionia.sha256"), 0));
        // The download and the deliveries run on their own threads.
        IoniaSecurityStore store = new IoniaSecurityStore(app);
        // Polls every 200 ms for at most 50 rounds, about ten seconds in all.
        for (int i = 0; i < 50 && store.stagedVersion() != version; i++) {
            Thread.sleep(200);
        }
        Thread.sleep(1000);
        System.out.println("staged version: " + store.stagedVersion());
    }
}
