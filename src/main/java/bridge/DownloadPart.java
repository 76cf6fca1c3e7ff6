/*
 * Record of one enqueued DownloadManager job: its id, the zero-based part index it fetches, and
 * the file name it writes.
 */
package bridge;

import runtime.Checks;

public final class DownloadPart {
    public final long downloadId;
    public final int index;
    public final String fileName;

    public DownloadPart(long downloadId, int index, String name) {
        Checks.checkParameterNotNull(name, "name");
        this.downloadId = downloadId;
        this.index = index;
        this.fileName = name;
    }
}
