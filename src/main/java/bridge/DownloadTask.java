/*
 * Runs one engine-download action for EngineDownloader, chosen by mode: cancel, or start and
 * resume. Cancelling calls cancel, raises the attempt count, deletes part files, clears the
 * pending and stats entries and emits a "cancelled" event. Starting emits "done" when the engine
 * is already present, and only schedules a flush while it is verifying or fetching. Otherwise it
 * checks saved DownloadManager parts, disk space and leftover files, enqueues the missing parts
 * and saves the list. When no DownloadManager exists, the "fetch.<id>" preference is set, or
 * enqueueing fails, it falls back to cancel followed by startFetch.
 */
package bridge;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

import functions.EventSink;
import kotlin.collections.CollectionsKt;
import runtime.Checks;
import app.range.KotlinStrings;
import util.CursorUtil;

public final class DownloadTask implements Runnable {
    // 0 cancels the engine download, any other value starts or resumes it.
    public final int mode;
    public final EngineDownloader downloader;
    /**
     * Key into the downloader's engines, stats, pendingTasks and preference entries for this
     * engine.
     */
    public final String engineId;

    /**
     * Mode comes last in the argument list: new DownloadTask(d, "speech", 0) builds a cancel task.
     */
    public DownloadTask(EngineDownloader engineDownloader, String id, int i) {
        this.mode = i;
        this.downloader = engineDownloader;
        this.engineId = id;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 0: {
                    EngineDownloader downloader = this.downloader;
                    String id = this.engineId;
                    Checks.checkParameterNotNull(downloader, "this$0");
                    Checks.checkParameterNotNull(id, "$id");
                    // cancel runs before the counter update and outside the fetchThreads lock.
                    downloader.cancel(id);
                    // Under the fetchThreads lock the attempt count rises by one, with a missing
                    // entry counting as 0, so the first cancel stores 1. The id leaves
                    // fetchThreads in the same locked step.
                    synchronized (downloader.fetchThreads) {
                        HashMap hashMap = downloader.fetchAttempts;
                        Integer num = (Integer) hashMap.get(id);
                        hashMap.put(id, Integer.valueOf((num == null ? 0 : num.intValue()) + 1));
                        downloader.fetchThreads.remove(id);
                    }
                    DownloadManifest engineSpec = (DownloadManifest) downloader.engines.get(id);
                    // An id without a manifest skips file cleanup but still has its pending and
                    // stats entries cleared and its event sent.
                    if (engineSpec != null) {
                        int i = 0;
                        int length = engineSpec.urls.size();
                        while (i < length) {
                            int index = i;
                            i++;
                            // A part that passes the completeness check keeps its final file and
                            // loses only its partFile, so finished parts survive a cancel.
                            if (!downloader.isPartComplete(engineSpec, index)) {
                                downloader.finalPartFile(engineSpec, index).delete();
                            }
                            downloader.partFile(engineSpec, index).delete();
                        }
                    }
                    // Pending and stats entries go after the file cleanup, and the event is sent
                    // last.
                    downloader.pendingTasks.remove(id);
                    downloader.stats.remove(id);
                    EventSink eventSink = downloader.eventSink;
                    JSONObject engineEvent = EngineDownloader.engineEvent(id, "cancelled");
                    Checks.checkValueNotNull(engineEvent, "ev(...)");
                    eventSink.invoke(engineEvent);
                    return;
                }
                default: {
                    EngineDownloader downloader = this.downloader;
                    String id = this.engineId;
                    Checks.checkParameterNotNull(downloader, "this$0");
                    Checks.checkParameterNotNull(id, "$id");
                    DownloadManifest engineSpec = (DownloadManifest) downloader.engines.get(id);
                    // An unknown id does nothing and falls through to the final return.
                    if (engineSpec != null) {
                        // When the whole engine is present, the event carries the engine file's
                        // absolute path under "path" and nothing is enqueued.
                        if (downloader.isDownloaded(id)) {
                            EventSink eventSink = downloader.eventSink;
                            JSONObject engineEvent = EngineDownloader.engineEvent(id, "done");
                            File engineFile = downloader.engineFile(id);
                            Checks.checkNotNull(engineFile);
                            JSONObject withPath = engineEvent.put("path", engineFile.getAbsolutePath());
                            Checks.checkValueNotNull(withPath, "put(...)");
                            eventSink.invoke(withPath);
                            return;
                        }
                        boolean isVerifying = false;
                        // The verifying set is read under its own lock, and the result is acted on
                        // after the lock is released.
                        synchronized (downloader.verifying) {
                            if (downloader.verifying.contains(id)) {
                                isVerifying = true;
                            }
                        }
                        // While verification or a fetch is running, only a flush is scheduled and
                        // the method returns before any part is enqueued.
                        if (isVerifying || downloader.isFetching(id)) {
                            downloader.scheduleFlush();
                            return;
                        }
                        // Keep the saved parts whose DownloadManager status is in the tracked set.
                        Iterable parts = downloader.parseParts(id);
                        ArrayList existingParts = new ArrayList();
                        for (Object element : parts) {
                            DownloadPart part = (DownloadPart) element;
                            Set statuses = downloader.formats;
                            long downloadId = part.downloadId;
                            // Stays -1 when there is no DownloadManager, no cursor or no matching
                            // row, or when the query fails. Such a part is kept only if formats
                            // contains -1.
                            int status = -1;
                            try {
                                DownloadManager downloadManager = downloader.downloadManager;
                                if (downloadManager != null) {
                                    Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                                    if (cursor != null) {
                                        try {
                                            // Only the first row is read, since the id filter
                                            // selects one download.
                                            status = cursor.moveToFirst()
                                                    ? cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                                                    : -1;
                                        } catch (Throwable error) {
                                            // The cursor is closed on both paths. A rethrown
                                            // Exception lands in the catch below and leaves status
                                            // at -1.
                                            CursorUtil.closeFinally(cursor, error);
                                            throw error;
                                        }
                                        CursorUtil.closeFinally(cursor, null);
                                    }
                                }
                            } catch (Exception e) {
                                status = -1;
                            }
                            if (statuses.contains(status)) {
                                existingParts.add(element);
                            }
                        }
                        // The space check applies only when no saved part is kept. Then the saved
                        // list is emptied and a space error event is sent. When at least one part
                        // is kept, the check is skipped.
                        if (existingParts.isEmpty() && downloader.availableBytes() < downloader.bytesNeeded(engineSpec)) {
                            downloader.saveParts(id, Collections.emptyList());
                            downloader.eventSink.invoke(downloader.spaceErrorJson(engineSpec));
                            return;
                        }
                        downloader.stats.remove(id);
                        // Direct fetching is used when no DownloadManager exists or the boolean
                        // preference "fetch.<id>" (such as "fetch.speech") is true. cancel runs
                        // before startFetch.
                        if (downloader.downloadManager == null || downloader.prefs.getBoolean("fetch.".concat(id), false)) {
                            downloader.cancel(id);
                            downloader.startFetch(engineSpec);
                            return;
                        }
                        // Delete leftover part files that no tracked download still owns.
                        String prefix = id + "-p";
                        ArrayList fileNames = new ArrayList(existingParts.size());
                        for (Object element : existingParts) {
                            DownloadPart part = (DownloadPart) element;
                            fileNames.add(part.fileName);
                        }
                        Set keep = CollectionsKt.toSet(fileNames);
                        File[] listFiles = downloader.engineDir.listFiles();
                        if (listFiles != null) {
                            for (File child : listFiles) {
                                String name = child.getName();
                                Checks.checkValueNotNull(name, "getName(...)");
                                // For id "speech", a file named "speech-p2-rs0.part" is deleted
                                // unless a kept part carries that exact name. Files without the
                                // ".part" ending stay.
                                if (KotlinStrings.startsWith(name, prefix)) {
                                    String childName = child.getName();
                                    Checks.checkValueNotNull(childName, "getName(...)");
                                    if (KotlinStrings.endsWith(childName, false, ".part") && !keep.contains(child.getName())) {
                                        child.delete();
                                    }
                                }
                            }
                        }
                        ArrayList indices = new ArrayList(existingParts.size());
                        for (Object element : existingParts) {
                            DownloadPart part = (DownloadPart) element;
                            indices.add(Integer.valueOf(part.index));
                        }
                        // Indices of kept parts. These are not enqueued again.
                        Set done = CollectionsKt.toSet(indices);
                        String language;
                        try {
                            // The language comes from the "lang" field of the JSON stored under
                            // "prefs.v1" in the "kt" preferences. A missing entry gives "{}" and
                            // so "en", and unparsable JSON also falls back to "en".
                            String prefsJson = downloader.context.getSharedPreferences("kt", Context.MODE_PRIVATE).getString("prefs.v1", "{}");
                            Checks.checkNotNull(prefsJson);
                            String optString = new JSONObject(prefsJson).optString("lang", "en");
                            Checks.checkNotNull(optString);
                            language = optString;
                        } catch (Exception e) {
                            language = "en";
                        }
                        boolean isAr = language.equals("ar");
                        String title;
                        // Only the id "speech" gets the speech-engine title. Every other id gets
                        // the translation-engine title, in Arabic when the language is "ar".
                        if (id.equals("speech")) {
                            if (isAr) {
                                title = "Lumen: محرك الكلام";
                            } else {
                                title = "Lumen Scribe: speech engine";
                            }
                        } else if (isAr) {
                            title = "Lumen: محرك الترجمة";
                        } else {
                            title = "Lumen Scribe: translation engine";
                        }
                        // Base-36 timestamp tag for the names of the newly queued part files.
                        long now = System.currentTimeMillis();
                        CursorUtil.checkRadix(36);
                        // Example: a clock value of 36000 ms gives "rs0", which makes part index 1
                        // of "speech" become "speech-p2-rs0.part".
                        String nowTag = Long.toString(now, 36);
                        Checks.checkValueNotNull(nowTag, "toString(...)");
                        // Starts from the kept parts and gains each new enqueue, so each save
                        // below covers old and new parts together.
                        ArrayList current = new ArrayList(existingParts);
                        try {
                            int count = engineSpec.urls.size();
                            for (int index = 0; index < count; index++) {
                                // A part is enqueued only when it is neither complete nor already
                                // tracked. Its stale final file is removed first.
                                if (!downloader.isPartComplete(engineSpec, index) && !done.contains(Integer.valueOf(index))) {
                                    downloader.finalPartFile(engineSpec, index).delete();
                                    String partName = id + "-p" + (index + 1) + "-" + nowTag + ".part";
                                    Uri parse = Uri.parse((String) engineSpec.urls.get(index));
                                    // The title shows the 1-based position, such as "(2/3)".
                                    // Downloads may use metered networks but not roaming.
                                    DownloadManager.Request visibility = new DownloadManager.Request(parse).setTitle(title + " (" + (index + 1) + "/" + engineSpec.urls.size() + ")").setDestinationInExternalFilesDir(downloader.context, null, "engines/" + partName).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                    DownloadManager.Request allowedOverMetered = visibility.setAllowedOverMetered(true);
                                    DownloadManager.Request allowedOverRoaming = allowedOverMetered.setAllowedOverRoaming(false);
                                    // The request writes to engines/<partName> under the app's
                                    // external files directory. The returned id becomes the new
                                    // DownloadPart's downloadId.
                                    long enqueue = downloader.downloadManager.enqueue(allowedOverRoaming);
                                    DownloadPart downloadPart = new DownloadPart(enqueue, index, partName);
                                    current.add(downloadPart);
                                }
                            }
                        } catch (Exception error) {
                            downloader.saveParts(id, current);
                            downloader.cancel(id);
                            downloader.startFetch(engineSpec);
                            return;
                        }
                        // After a loop with no failure, the list is saved and a flush is
                        // scheduled. When nothing new was enqueued, this rewrites the kept parts.
                        downloader.saveParts(id, current);
                        downloader.scheduleFlush();
                    }
                    return;
                }
            }
        } catch (Throwable error) {
            // The call itself throws the original Throwable. The outer throw is never reached and
            // only ends this path.
            throw rethrowUnchecked(error);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without wrapping them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so it never fails and the original throwable,
        // checked or not, leaves unchanged.
        throw (T) thrown;
    }
}
