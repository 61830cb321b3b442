/*
 * Exercises IoniaSecurityUpdater against a local HTTP server that serves the bytes in served. The
 * server answers 206 with the tail of the array when a Range header is present, and 200 otherwise.
 * Each test builds a real ZIP bundle and advertises it with its true hash or a wrong one. It then
 * waits for the updater's inFlight flag to clear. Finally it checks the staged candidate, the
 * .part file under dirichlet/security-staging and the recorded Range headers.
 */
package com.tapsdk.tapad.internal.ionia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IoniaSecurityUpdaterTest {
    // The Range header of each request, "null" for none.
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private volatile byte[] served;
    private HttpServer server;
    private Context app;
    private IoniaSecurityUpdater updater;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Only the digits of the header are kept: "bytes=10-" gives 10, so a 30-byte array is
            // answered with 206 and its last 20 bytes.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(range == null ? 200 : 206, served.length - from);
            exchange.getResponseBody().write(served, from, served.length - from);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // The singleton would keep the previous test's application.
        Field instance = IoniaSecurityUpdater.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        updater = IoniaSecurityUpdater.get(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void stagesVerifiedBundle() throws Exception {
        // The advertised version and the version inside the bundle are both 7, so the test expects
        // the bundle staged and its .part file removed.
        update(7, 7);
        assertTrue(new File(app.getFilesDir(), "dirichlet/security/candidate.zip").exists());
        assertEquals(7, new IoniaSecurityStore(app).stagedVersion());
        assertFalse(part(7).exists());
    }

    @Test
    public void rejectedBundleIsDeletedAndNotStaged() throws Exception {
        served = bundle(8);
        // The advertised hash is that of an empty array, so verification fails and the test
        // expects the .part file deleted.
        updater.maybeUpdate(new IoniaSecurityUpdate(8, url(), sha256(new byte[0]), 0));
        awaitDownload();
        assertFalse(part(8).exists());
        // The update advertises 9 but the bundle says 8, so the test expects nothing staged even
        // though the hash matches; stagedVersion stays 0 throughout.
        update(9, 8);
        assertFalse(part(9).exists());
        assertEquals(0, new IoniaSecurityStore(app).stagedVersion());
    }

    @Test
    public void staleOrUnusableUpdateMakesNoRequest() throws Exception {
        app.getSharedPreferences("ionia_security", 0).edit().putLong("current_version", 5).commit();
        // With current_version 5 recorded, an update to 5 is expected to make no request; the next
        // update has an empty url and reuses bundle 5's bytes for its hash.
        update(5, 5);
        updater.maybeUpdate(new IoniaSecurityUpdate(6, "", sha256(served), 0));
        awaitDownload();
        assertEquals(0, ranges.size());
    }

    @Test
    public void partialFileIsResumed() throws Exception {
        part(10).getParentFile().mkdirs();
        // The first 10 bytes of the bundle are already on disk, so the single request expected
        // asks only for the rest.
        Files.write(part(10).toPath(), Arrays.copyOf(bundle(10), 10));
        update(10, 10);
        assertEquals(Arrays.asList("bytes=10-"), ranges);
        assertEquals(10, new IoniaSecurityStore(app).stagedVersion());
    }

    /** Serves a bundle that says bundleVersion, and runs an update to version for it. */
    private void update(long version, int bundleVersion) throws Exception {
        served = bundle(bundleVersion);
        updater.maybeUpdate(new IoniaSecurityUpdate(version, url(), sha256(served), served.length));
        awaitDownload();
    }

    private void awaitDownload() throws Exception {
        Field inFlight = IoniaSecurityUpdater.class.getDeclaredField("inFlight");
        inFlight.setAccessible(true);
        // Waits up to 100 rounds of 50 ms, about five seconds, and returns quietly if the flag
        // never clears.
        for (int i = 0; i < 100 && inFlight.getBoolean(updater); i++) {
            Thread.sleep(50);
        }
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ionia.zip";
    }

    private File part(long version) {
        return new File(app.getFilesDir(), "dirichlet/security-staging/ionia-" + version + ".part");
    }

    private static byte[] bundle(int version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[] {"version", "ionia.wasm", "ionia.dex"}) {
                zip.putNextEntry(new ZipEntry(name));
                // The version entry holds the decimal text of the version; each other entry holds
                // its own name as content.
                zip.write((name.equals("version") ? String.valueOf(version) : name).getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Signum 1 keeps the digest positive, and %064x pads leading zeros to give the 64
        // lowercase hex digits that skipReason requires.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }
}
