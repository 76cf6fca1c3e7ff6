/*
 * Polls every engine's download state once per tick, posting itself on service.handler every 1000
 * ms while any engine stays in progress. For each engine it queries DownloadManager for the parts
 * saved by parseParts. Finished parts are moved to their final files, failed or incomplete ones
 * trigger a fresh fetch, and an unrecognised state cancels the engine. Received-byte totals go
 * into pendingTasks and out as "progress" events through eventSink. stats holds, per engine, the
 * best byte count and when it was reached, which drives a 25-second stall restart.
 */
package bridge;

import android.app.DownloadManager;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import functions.EventSink;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import runtime.Checks;
import util.CursorUtil;

public final class ProgressPoller implements Runnable {
    public final EngineDownloader service;

    public ProgressPoller(EngineDownloader engineDownloader) {
        this.service = engineDownloader;
    }

    @Override
    public final void run() {
        try {
            boolean hasEngine = false;
            // hasEngine ends up true only if some engine reaches a fetch restart or the progress
            // step below; that decides whether the poller is posted again.
            for (Map.Entry activeEntry : (Set<Map.Entry>) this.service.engines.entrySet()) {
                final String engine = (String) activeEntry.getKey();
                DownloadManifest manifest = (DownloadManifest) activeEntry.getValue();
                boolean busy;
                // verifying is shared, so it is read under its own lock; a busy engine is
                // skipped for this tick and does not keep the poller alive.
                synchronized (this.service.verifying) {
                    busy = this.service.verifying.contains(engine);
                }
                if (!busy) {
                    boolean fetchActive = this.service.isFetching(engine);
                    List<DownloadPart> parts = this.service.parseParts(engine);
                    // An engine with no saved parts and no active fetch is skipped and does not
                    // count toward hasEngine.
                    if (!parts.isEmpty() || fetchActive) {
                        boolean removeActiveParts = false;
                        boolean hasActive = false;
                        Integer activeReason = null;
                        long receivedBytes = 0;
                        if (!parts.isEmpty()) {
                            List<DownloadPart> activeParts = new ArrayList<>();
                            for (DownloadPart part : parts) {
                                int status = -1;
                                int reason = 0;
                                long partBytes = 0;
                                // Status stays -1 when there is no DownloadManager, no cursor or
                                // no row, or the query throws. -1 then falls to the final else and
                                // marks the engine for cancellation.
                                try {
                                    DownloadManager downloadManager = this.service.downloadManager;
                                    if (downloadManager != null) {
                                        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(part.downloadId));
                                        if (cursor != null) {
                                            Throwable cursorException = null;
                                            try {
                                                if (cursor.moveToFirst()) {
                                                    status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                                                    reason = cursor.getInt(cursor.getColumnIndexOrThrow("reason"));
                                                    long bytes = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"));
                                                    // A negative bytes_so_far is clamped to 0 so it
                                                    // cannot lower the total.
                                                    partBytes = Math.max(0L, bytes);
                                                }
                                            } catch (Throwable th) {
                                                cursorException = th;
                                                throw th;
                                            } finally {
                                                // The cursor is handed to CursorUtil.closeFinally on
                                                // both paths, along with the throwable when reading
                                                // failed.
                                                CursorUtil.closeFinally(cursor, cursorException);
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                                if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                                    activeParts.add(part);
                                    receivedBytes += partBytes;
                                } else if (status == DownloadManager.STATUS_PAUSED) {
                                    activeParts.add(part);
                                    receivedBytes += partBytes;
                                    hasActive = true;
                                } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    File tmp = new File(this.service.engineDir, part.fileName);
                                    File dest = this.service.finalPartFile(manifest, part.index);
                                    // The move happens only when the temporary and final paths
                                    // differ and the temporary file exists at exactly the expected
                                    // part length. The existing destination is deleted first so it
                                    // cannot block the rename. A successful part is never added to
                                    // activeParts, so it drops out of the saved list.
                                    if (!Checks.areEqual(tmp.getAbsolutePath(), dest.getAbsolutePath()) && tmp.exists() && tmp.length() == manifest.partLength(part.index)) {
                                        dest.delete();
                                        tmp.renameTo(dest);
                                    }
                                    if (!this.service.isPartComplete(manifest, part.index)) {
                                        // A later failed or incomplete part overwrites
                                        // activeReason, so the last such part in list order
                                        // decides the reason used below.
                                        activeReason = 1001;
                                    }
                                } else if (status == DownloadManager.STATUS_FAILED) {
                                    activeReason = reason;
                                } else {
                                    removeActiveParts = true;
                                }
                            }
                            // A failure reason takes precedence over removeActiveParts. The
                            // still-pending downloads are removed from DownloadManager, and the
                            // saved parts and stall stats are cleared before deciding whether to
                            // refetch.
                            if (activeReason != null) {
                                if (!activeParts.isEmpty()) {
                                    try {
                                        DownloadManager downloadManager = this.service.downloadManager;
                                        if (downloadManager != null) {
                                            ArrayList<Long> activeIds = new ArrayList<>(activeParts.size());
                                            for (DownloadPart item : activeParts) {
                                                activeIds.add(item.downloadId);
                                            }
                                            downloadManager.remove(CollectionsKt.toLongArray(activeIds));
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                                this.service.saveParts(engine, Collections.emptyList());
                                this.service.stats.remove(engine);
                                // For reasons 1006 and 1007 a refetch happens only if
                                // availableBytes() is at least bytesNeeded(manifest). Otherwise
                                // the engine leaves pendingTasks and the spaceErrorJson payload is
                                // emitted instead. Every other reason refetches unconditionally.
                                if ((activeReason != 1006 && activeReason != 1007) || this.service.availableBytes() >= this.service.bytesNeeded(manifest)) {
                                    this.service.startFetch(manifest);
                                    hasEngine = true;
                                } else {
                                    this.service.pendingTasks.remove(engine);
                                    this.service.eventSink.invoke(this.service.spaceErrorJson(manifest));
                                }
                                continue;
                            } else if (removeActiveParts) {
                                if (!activeParts.isEmpty()) {
                                    try {
                                        DownloadManager downloadManager = this.service.downloadManager;
                                        if (downloadManager != null) {
                                            ArrayList<Long> cleanupIds = new ArrayList<>(activeParts.size());
                                            for (DownloadPart item : activeParts) {
                                                cleanupIds.add(item.downloadId);
                                            }
                                            downloadManager.remove(CollectionsKt.toLongArray(cleanupIds));
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                                this.service.saveParts(engine, Collections.emptyList());
                                this.service.pendingTasks.remove(engine);
                                this.service.stats.remove(engine);
                                EventSink eventSink = this.service.eventSink;
                                JSONObject jsonCancelled = EngineDownloader.engineEvent(engine, "cancelled");
                                eventSink.invoke(jsonCancelled);
                                continue;
                            } else {
                                // Parts that finished successfully are pruned from storage. The
                                // re-read of parseParts below depends on this save.
                                if (activeParts.size() != parts.size()) {
                                    this.service.saveParts(engine, activeParts);
                                }
                            }
                        } else {
                            // With no saved parts but an active fetch, progress comes from the
                            // temporary files of incomplete parts. Each is capped at its expected
                            // length, so an oversized file cannot inflate the total.
                            int count = manifest.urls.size();
                            long inFlightBytes = 0;
                            for (int i = 0; i < count; i++) {
                                if (!this.service.isPartComplete(manifest, i)) {
                                    File tmp = this.service.partFile(manifest, i);
                                    if (tmp.exists()) {
                                        inFlightBytes += Math.min(tmp.length(), manifest.partLength(i));
                                    }
                                }
                            }
                            receivedBytes = inFlightBytes;
                            hasActive = Checks.areEqual(this.service.waiting.get(engine), true);
                        }
                        int completed = manifest.urls.size();
                        long completeBytes = 0;
                        for (int i2 = 0; i2 < completed; i2++) {
                            if (this.service.isPartComplete(manifest, i2)) {
                                completeBytes += manifest.partLength(i2);
                            }
                        }
                        // Example: three parts of 100 bytes, part 0 complete and part 1 running
                        // with 40 bytes, gives min(300, 100 + 40) = 140.
                        long received = Math.min(manifest.totalBytes, completeBytes + receivedBytes);
                        this.service.pendingTasks.put(engine, new Pair(Long.valueOf(received), Long.valueOf(manifest.totalBytes)));
                        boolean hasPartialParts = !parts.isEmpty();
                        // The list is now empty only if every saved part succeeded and was pruned
                        // above. Verification runs if all parts are complete, otherwise fetching
                        // restarts. The continue skips the progress event and leaves hasEngine
                        // unchanged.
                        if (hasPartialParts && this.service.parseParts(engine).isEmpty()) {
                            this.service.stats.remove(engine);
                            int last = manifest.urls.size() - 1;
                            boolean allPartialPartsComplete = true;
                            if (0 <= last) {
                                int i3 = 0;
                                while (true) {
                                    if (!this.service.isPartComplete(manifest, i3)) {
                                        allPartialPartsComplete = false;
                                        break;
                                    }
                                    if (i3 == last) {
                                        break;
                                    }
                                    i3++;
                                }
                            }
                            if (allPartialPartsComplete) {
                                this.service.startVerify(manifest);
                            } else {
                                this.service.startFetch(manifest);
                            }
                            continue;
                        } else {
                            boolean restarted = false;
                            if (hasPartialParts) {
                                long now = System.currentTimeMillis();
                                Pair inner = (Pair) this.service.stats.get(engine);
                                // A higher byte count resets the stall clock. Example: 500 bytes
                                // seen at t=0 and still 500 at t=26000 ms exceeds 25000, so the
                                // engine is cancelled and fetched again.
                                if (inner == null || received > ((Number) inner.getFirst()).longValue()) {
                                    this.service.stats.put(engine, new Pair(Long.valueOf(received), Long.valueOf(now)));
                                } else if (now - ((Number) inner.getSecond()).longValue() > 25000) {
                                    // No progress for 25 seconds: restart the fetch
                                    this.service.stats.remove(engine);
                                    this.service.cancel(engine);
                                    this.service.startFetch(manifest);
                                    restarted = true;
                                }
                            }

                            // A tick that restarted the fetch sends no progress event.
                            if (!restarted) {
                                EventSink eventSink = this.service.eventSink;
                                JSONObject jsonProgress = EngineDownloader.engineEvent(engine, "progress").put("received", received).put("total", manifest.totalBytes).put("waiting", hasActive);
                                eventSink.invoke(jsonProgress);
                            }
                        }
                        hasEngine = true;
                    }
                }
            }
            if (hasEngine) {
                this.service.handler.postDelayed(this, 1000L);
            } else {
                // With no engine needing attention the poller does not repost itself, and
                // flushScheduled is cleared.
                this.service.flushScheduled = false;
            }
        } catch (Throwable thrown) {
            // rethrow never returns; the throw keyword only satisfies the compiler.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged. T
        // is inferred as an unchecked type at the call site, which is why run needs no throws
        // clause.
        throw (T) thrown;
    }
}
