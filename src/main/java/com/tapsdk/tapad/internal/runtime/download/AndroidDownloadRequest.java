/*
 * An immutable description of one download, assembled with a Builder and copied field by field in
 * build(), so later Builder calls do not change requests already built.
 */
package com.tapsdk.tapad.internal.runtime.download;

/** What {@link AndroidDownloadHost} fetches and where it writes it. */
public final class AndroidDownloadRequest {
    public final String url;
    public final String fileName;
    /**
     * A path string; the host joins it with fileName to form the target file.
     */
    public final String targetDirectory;
    // 0 when unknown.
    public final long expectedSize;
    /**
     * When true, the host treats an existing target file as a partial download and continues it.
     */
    public final boolean resumable;

    private AndroidDownloadRequest(Builder builder) {
        this.url = builder.url;
        this.fileName = builder.fileName;
        this.targetDirectory = builder.targetDirectory;
        this.expectedSize = builder.expectedSize;
        this.resumable = builder.resumable;
    }

    public static final class Builder {
        private String url;
        private String fileName;
        private String targetDirectory;
        private long expectedSize;
        /**
         * Builder fields left unset stay null, 0 or false.
         */
        private boolean resumable;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder targetDirectory(String targetDirectory) {
            this.targetDirectory = targetDirectory;
            return this;
        }

        public Builder expectedSize(long expectedSize) {
            this.expectedSize = expectedSize;
            return this;
        }

        public Builder resumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        public AndroidDownloadRequest build() {
            // No checks here: AndroidDownloadHost.start returns -1 when url, targetDirectory or
            // fileName is null.
            return new AndroidDownloadRequest(this);
        }
    }
}
