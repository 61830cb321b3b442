/*
 * Keeps the bundle version numbers in a private SharedPreferences file and owns the one
 * candidate.zip path under the app's files directory. A bundle is staged by first moving its file
 * onto that path and then recording its version, so stagedVersion only names a bundle whose move
 * has succeeded.
 */
package com.tapsdk.tapad.internal.ionia;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The bundle versions on record, and the staged candidate bundle. */
final class IoniaSecurityStore {
    private final SharedPreferences prefs;
    private final File candidate;

    IoniaSecurityStore(Context context) {
        prefs = context.getSharedPreferences("ionia_security", Context.MODE_PRIVATE);
        candidate = new File(context.getFilesDir(), "dirichlet/security/candidate.zip");
    }

    /**
     * All three getters return 0 when no value has been written.
     */
    long rollbackFloor() {
        return prefs.getLong("rollback_floor", 0);
    }

    long currentVersion() {
        return prefs.getLong("current_version", 0);
    }

    long stagedVersion() {
        return prefs.getLong("staged_version", 0);
    }

    /** Moves the file to the candidate's place, replacing an older one, and records its version. */
    boolean stageCandidate(File file, long version) {
        try {
            Files.createDirectories(candidate.getParentFile().toPath());
            Files.move(file.toPath(), candidate.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed directory creation or move returns here, leaving staged_version unchanged.
            return false;
        }
        // commit() writes synchronously and its result is returned, so false can also mean the
        // file has moved but its version was not recorded.
        return prefs.edit().putLong("staged_version", version).commit();
    }
}
