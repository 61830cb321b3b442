/*
 * Starts each download on its own new thread and reports the outcome to an Observer, either on
 * that thread or posted to the main looper. For resumable requests, the existing file's length
 * decides what happens. A file that already matches the expected size needs no request. Any other
 * non-empty file gets a Range request, and an empty one gets a plain request. Only a 206 answer
 * appends to the file; any other 2xx answer rewrites it from the start.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Downloads files over HTTP on background threads, resuming partial files with a Range request. */
public final class AndroidDownloadHost {
    // Observer.onError's errorCode: the server answered other than 2xx, or I/O failed.
    public static final int ERROR_HTTP = 1;
    public static final int ERROR_IO = 2;

    private static final AndroidDownloadHost INSTANCE = new AndroidDownloadHost();
    private final AtomicLong lastId = new AtomicLong();

    private AndroidDownloadHost() {
    }

    /**
     * The context is not used; every caller gets the same instance.
     */
    public static AndroidDownloadHost get(Context context) {
        return INSTANCE;
    }

    /** Returns the download's id, or -1 when the request lacks a url or a target. */
    public long start(AndroidDownloadRequest request, int groupId, Map<String, String> headers,
            Observer observer) {
        if (request.url == null || request.url.isEmpty() || request.targetDirectory == null
                || request.fileName == null) {
            return -1;
        }
        File file = new File(request.targetDirectory, request.fileName);
        new Thread(() -> download(request, file, groupId, headers, observer), "download").start();
        // Ids count up from 1 across all downloads; the download thread never receives the id, and
        // its callbacks identify the work by groupId.
        return lastId.incrementAndGet();
    }

    private static void download(AndroidDownloadRequest request, File file, int groupId,
            Map<String, String> headers, Observer observer) {
        // A non-resumable request always starts from zero, even over an existing file;
        // File.length() is 0 for a missing file.
        long partial = request.resumable ? file.length() : 0;
        int httpCode = 0;
        try {
            // A partial file that already has the whole size needs no request.
            if (partial == 0 || partial != request.expectedSize) {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
                if (headers != null) {
                    headers.forEach(connection::setRequestProperty);
                }
                if (partial > 0) {
                    connection.setRequestProperty("Range", "bytes=" + partial + "-");
                }
                httpCode = connection.getResponseCode();
                // A non-2xx answer leaves the file untouched and reports ERROR_HTTP with the
                // status code.
                if (httpCode / 100 != 2) {
                    connection.disconnect();
                    // httpCode is reassigned above, so the lambda needs this effectively final
                    // copy.
                    int code = httpCode;
                    deliver(observer, () -> observer.onError(groupId, ERROR_HTTP, code, "HTTP " + code));
                    return;
                }
                // 206 continues the partial file; any other 2xx rewrites it.
                if (httpCode != 206) {
                    partial = 0;
                }
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, partial > 0)) {
                    in.transferTo(out);
                }
            }
            // Example: with expectedSize 100, a 100-byte file completes with groupAttrs 1 and no
            // request; a 40-byte file sends bytes=40- and reports 1 on a 206 answer but 0 on a
            // 200.
            int resumed = partial > 0 ? 1 : 0;
            deliver(observer, () -> observer.onComplete(groupId, resumed, file));
        } catch (IOException e) {
            // httpCode is still 0 when the failure came before any response, such as a malformed
            // url or a refused connection.
            int code = httpCode;
            deliver(observer, () -> observer.onError(groupId, ERROR_IO, code, String.valueOf(e)));
        }
    }

    private static void deliver(Observer observer, Runnable callback) {
        if (observer.deliverOnMainThread()) {
            new Handler(Looper.getMainLooper()).post(callback);
        } else {
            callback.run();
        }
    }

    public abstract static class Observer {
        /** True: the callbacks run on the main thread; false: on the download thread. */
        public abstract boolean deliverOnMainThread();

        public abstract void onComplete(int groupId, int groupAttrs, File file);

        public abstract void onError(int groupId, int errorCode, int httpCode, String reason);
    }
}
