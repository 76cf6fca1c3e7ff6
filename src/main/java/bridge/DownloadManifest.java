/*
 * Describes one engine download split into URL parts. The part count is the size of urls,
 * partLength gives each part partSize bytes except the last, and part files are named from the id
 * and a one-based index.
 */
package bridge;

import java.util.ArrayList;
import java.util.List;

import runtime.Checks;

public final class DownloadManifest {
    public final long totalBytes;
    public final long partSize;

    public final String manifestId;
    public final String title;
    public final String sha256;
    public final List urls;
    public final String fallbackUrl;
    public final String previousTitle;
    public final long previousSize;

    public DownloadManifest(String manifestId, String title, long totalBytes, String sha256,
            ArrayList urls, long partSize, String fallbackUrl, String previousTitle, long previousSize) {
        // Only the id is null-checked. urls must be non-null before partLength is called.
        Checks.checkParameterNotNull(manifestId, "id");
        this.manifestId = manifestId;
        this.title = title;
        this.totalBytes = totalBytes;
        this.sha256 = sha256;
        this.urls = urls;
        this.partSize = partSize;
        this.fallbackUrl = fallbackUrl;
        this.previousTitle = previousTitle;
        this.previousSize = previousSize;
    }

    public final String partFileName(int i) {
        // The index is zero-based but the name is one-based: partFileName(0) for id "speech" gives
        // "speech-p1.bin".
        return this.manifestId + "-p" + (i + 1) + ".bin";
    }

    // The last part takes whatever remains after the equally sized earlier parts.
    public final long partLength(int i) {
        // Example: totalBytes 250, partSize 100 and three URLs give 100, 100 and 250 - 200 = 50.
        // Any index at or past the last one also gets the remainder.
        if (i >= this.urls.size() - 1) {
            return this.totalBytes - (this.partSize * (this.urls.size() - 1));
        }
        return this.partSize;
    }
}
