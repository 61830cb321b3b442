/*
 * Parses an in-memory ZIP into a map of its entries and reads the version entry as decimal text.
 * It accepts the bundle only when that number is strictly above the caller's rollback floor. The
 * single shared instance holds no state.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Reads security bundles: ZIP archives with the entries version, ionia.wasm and ionia.dex. */
public final class DirichletRuntime {
    private static final DirichletRuntime INSTANCE = new DirichletRuntime();

    private DirichletRuntime() {
    }

    public static DirichletRuntime getInstance() {
        return INSTANCE;
    }

    /** Null for no readable bundle or a version not above the floor; a missing payload is empty. */
    public IoniaSecurityPackage extractIoniaSecurityPackage(byte[] bytes, long rollbackFloor) {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // readAllBytes reads only the current entry; when an entry name repeats, the last
                // copy wins.
                entries.put(entry.getName(), zip.readAllBytes());
            }
            byte[] version = entries.get("version");
            if (version == null) {
                return null;
            }
            // Whitespace around the digits is trimmed, so "7\n" parses as 7; non-numeric text
            // throws NumberFormatException, which returns null below.
            long parsed = Long.parseLong(new String(version, StandardCharsets.UTF_8).trim());
            // With a floor of 7, a bundle saying 7 is refused and one saying 8 is accepted.
            if (parsed <= rollbackFloor) {
                return null;
            }
            return new IoniaSecurityPackage(parsed,
                    entries.getOrDefault("ionia.wasm", new byte[0]),
                    entries.getOrDefault("ionia.dex", new byte[0]));
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    public static final class IoniaSecurityPackage {
        public final long version;
        public final byte[] wasm;
        public final byte[] dex;

        IoniaSecurityPackage(long version, byte[] wasm, byte[] dex) {
            this.version = version;
            this.wasm = wasm;
            this.dex = dex;
        }
    }
}
