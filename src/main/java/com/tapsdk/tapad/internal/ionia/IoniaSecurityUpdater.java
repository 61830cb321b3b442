/*
 * Fetches a newer security bundle described by an IoniaSecurityUpdate and hands it to
 * IoniaSecurityStore as a staged candidate only after it passes every check. maybeUpdate runs on
 * the shared instance returned by get. It filters by version and by the inFlight flag, then starts
 * a resumable download into the staging directory with an Observer bound to that update. The
 * download host calls Observer.onComplete or onError off the main thread; onComplete runs
 * handleComplete, and both callbacks clear inFlight. handleComplete deletes the downloaded file
 * whenever a check fails.
 */
package com.tapsdk.tapad.internal.ionia;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadHost;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads the Ionia security bundle into a staging directory and stages it as a candidate.
 *
 * <p>Flow: skip stale/in-flight → enqueue download to {@code security-staging/} →
 * on completion verify size + SHA-256 + {@link DirichletRuntime#extractIoniaSecurityPackage}
 * (non-empty wasm and dex, matching version) → hand the file to the store for staging.
 */
final class IoniaSecurityUpdater {
    private static final String TAG = "IoniaSecurityUpdater";
    // Downloads stage under filesDir.
    private static final String STAGING_DIR = "dirichlet/security-staging";

    /**
     * Created lazily by get with double-checked locking; volatile, so a thread that sees a
     * non-null value also sees a fully built instance.
     */
    private static volatile IoniaSecurityUpdater sInstance;

    private final Context appContext;
    private final IoniaSecurityStore store;
    private final AndroidDownloadHost downloadHost;

    /**
     * Raised by maybeUpdate when a download is started and cleared by the Observer callbacks, or
     * at once if the host rejects the request. While it is true, new updates are dropped rather
     * than queued.
     */
    private volatile boolean inFlight;

    private IoniaSecurityUpdater(Context appContext) {
        this.appContext = appContext;
        this.store = new IoniaSecurityStore(appContext);
        this.downloadHost = AndroidDownloadHost.get(appContext);
    }

    public static IoniaSecurityUpdater get(Context context) {
        if (sInstance == null) {
            synchronized (IoniaSecurityUpdater.class) {
                if (sInstance == null) {
                    // Stores the application context, so the long-lived singleton does not hold on
                    // to the caller's Activity.
                    sInstance = new IoniaSecurityUpdater(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /** Entry point; skips updates that are not newer or while a download is in flight. */
    public synchronized void maybeUpdate(IoniaSecurityUpdate update) {
        if (update == null || update.skipReason() != null) {
            return;
        }
        // The update must beat the highest of the rollback floor, the current version and the
        // staged version. Example: floor 3, current 5, staged 7 gives threshold 7, so version 7 is
        // skipped and version 8 proceeds.
        long threshold = Math.max(store.rollbackFloor(),
                Math.max(store.currentVersion(), store.stagedVersion()));
        if (update.bundleVersionCode <= threshold) {
            return;
        }
        if (inFlight) {
            return;
        }
        File staging = new File(appContext.getFilesDir(), STAGING_DIR);
        if (!staging.exists() && !staging.mkdirs()) {
            return;
        }
        // The version is part of the file name, so version 12 downloads to "ionia-12.part".
        String fileName = "ionia-" + update.bundleVersionCode + ".part";
        AndroidDownloadRequest request =
                new AndroidDownloadRequest.Builder()
                        .url(update.url)
                        .fileName(fileName)
                        .targetDirectory(staging.getAbsolutePath())
                        .expectedSize(update.sizeBytes)
                        .resumable(true)
                        .build();
        // Raised before start; a non-positive id means the host did not accept the request, so the
        // flag is reset here.
        inFlight = true;
        long id = downloadHost.start(request, 0, null, new Observer(update));
        if (id <= 0) {
            inFlight = false;
        }
    }

    private void handleComplete(IoniaSecurityUpdate update, File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // A sizeBytes of zero or less skips this length check.
        if (update.sizeBytes > 0 && file.length() != update.sizeBytes) {
            file.delete();
            return;
        }
        // The hash is checked before the whole file is read into memory for parsing.
        String actualSha = sha256Hex(file);
        if (!update.sha256.equals(actualSha)) {
            file.delete();
            return;
        }
        byte[] bytes;
        try {
            bytes = readAll(file);
        } catch (IOException e) {
            file.delete();
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // The package is parsed with the store's rollback floor, and the result must carry a
        // non-empty wasm and a non-empty dex.
        DirichletRuntime.IoniaSecurityPackage verified =
                runtime.extractIoniaSecurityPackage(bytes, store.rollbackFloor());
        if (verified == null || verified.wasm.length == 0 || verified.dex.length == 0) {
            file.delete();
            return;
        }
        // The version embedded in the package must equal the advertised one, so a valid bundle is
        // never staged under another version number.
        if (verified.version != update.bundleVersionCode) {
            file.delete();
            return;
        }
        if (!store.stageCandidate(file, update.bundleVersionCode)) {
            file.delete();
            return;
        }
    }

    private static byte[] readAll(File file) throws IOException {
        long size = file.length();
        // The cap is 16 MiB (16,777,216 bytes), which keeps the int cast below exact; an empty
        // file is rejected as well.
        if (size <= 0 || size > 16 * 1024 * 1024) {
            throw new IOException("invalid package size " + size);
        }
        byte[] bytes = new byte[(int) size];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            // A single read may return fewer bytes than asked, so the loop continues until the
            // buffer is full. End of stream before that point is an error.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) {
                    throw new IOException("short read");
                }
                offset += read;
            }
        }
        return bytes;
    }

    private static String sha256Hex(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder builder = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, for example byte -1 becomes "ff",
            // so the 32-byte digest yields 64 characters.
            for (byte b : digest.digest()) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // A missing algorithm or a read failure does not propagate; it yields an empty string
            // instead.
            return "";
        }
    }

    public final class Observer extends AndroidDownloadHost.Observer {
        private final IoniaSecurityUpdate update;

        public Observer(IoniaSecurityUpdate update) {
            this.update = update;
        }

        @Override
        public boolean deliverOnMainThread() {
            // Verification + file I/O; keep off the main thread.
            return false;
        }

        @Override
        public void onComplete(int groupId, int groupAttrs, File file) {
            // The finally clears inFlight even if handleComplete throws, so later updates are not
            // blocked.
            try {
                handleComplete(update, file);
            } finally {
                inFlight = false;
            }
        }

        @Override
        public void onError(int groupId, int errorCode, int httpCode, String reason) {
            // An error only clears the flag, so a later maybeUpdate call can request the same
            // version again.
            inFlight = false;
        }
    }
}
