/*
 * Holds the fields of an advertised bundle and checks them before use; skipReason tests the url,
 * then the hash, then the version, and returns the first failure.
 */
package com.tapsdk.tapad.internal.ionia;

import java.util.regex.Pattern;

/** An advertised security bundle: its version, where to fetch it, and its SHA-256 and size. */
public final class IoniaSecurityUpdate {
    /**
     * Exactly 64 lowercase hex digits, so an uppercase digest is reported as bad sha256.
     */
    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-f]{64}");

    public final long bundleVersionCode;
    public final String url;
    public final String sha256;
    // 0 when the size is not advertised.
    public final long sizeBytes;

    public IoniaSecurityUpdate(long bundleVersionCode, String url, String sha256, long sizeBytes) {
        this.bundleVersionCode = bundleVersionCode;
        this.url = url;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
    }

    /** Null when the update can be used, else why not. */
    public String skipReason() {
        if (url == null || url.isEmpty()) {
            return "empty url";
        }
        if (sha256 == null || !SHA256_HEX.matcher(sha256).matches()) {
            return "bad sha256";
        }
        // Zero or negative versions are refused; sizeBytes is never checked.
        if (bundleVersionCode <= 0) {
            return "bad version";
        }
        return null;
    }
}
