/*
 * Manages the on-disk engine files for the "speech" and "translate" keys of a JSON config, each
 * described by a DownloadManifest built in the constructor. Download parts are tracked through
 * DownloadManager IDs kept in the "kt-engines" preferences as comma-separated "id:split[:name]"
 * entries, which saveParts writes and parseParts reads back. startFetch runs one fetch thread per
 * engine and numbers each start in fetchAttempts, so a thread can call isAttemptCurrent to see
 * whether it is still the newest. The fetchThreads monitor guards both fetch maps, and verifying
 * guards itself. State changes reach the page as JSON built by engineEvent and passed to
 * eventSink. bytesNeeded, availableBytes and spaceErrorJson work out and report disk-space
 * shortfalls.
 */
package bridge;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import androidx.activity.DispatchTask;
import androidx.activity.MainThreadTask;

import functions.EventSink;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import result.ResultTag;
import runtime.Checks;
import support.DownloaderLock;
import util.CursorUtil;
import tasks.VerifyTask;
import app.range.KotlinStrings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EngineDownloader {

    public static final DownloaderLock LOCK = new DownloaderLock();
    /**
     * Volatile, so a reference written by one thread is visible to others without locking.
     */
    public static volatile EngineDownloader instance;

    public final Context context;
    public final DownloadManager downloadManager;
    public final SharedPreferences prefs;
    public final Handler handler;

    public final File engineDir;         // external files dir, else internal files dir
    public final File internalEngineDir; // internal app storage
    /**
     * Maps each config key to its DownloadManifest, in the order speech then translate.
     */
    public final LinkedHashMap engines;
    /**
     * Ids whose verification has been started. All access synchronizes on this set itself.
     */
    public final HashSet verifying;
    public final ConcurrentHashMap pendingTasks;
    public final HashMap stats;

    /**
     * Maps an engine id to its fetch thread. This map's monitor also guards fetchAttempts.
     */
    public final HashMap fetchThreads;
    /**
     * Maps an engine id to a counter that rises by one with each new fetch thread, so that older
     * threads can tell they have been replaced.
     */
    public final HashMap fetchAttempts;
    public volatile EventSink eventSink;

    public final ConcurrentHashMap waiting;
    /**
     * While true, scheduleFlush posts nothing, which keeps ProgressPoller instances from piling up
     * on the handler.
     */
    public boolean flushScheduled;
    public static final ResultTag pool = new ResultTag(6);
    public final LinkedHashSet formats;

    public EngineDownloader(Context context, String configJson) throws JSONException {
        this.context = context;
        this.eventSink = DownloadFunction.dropEvent;
        this.engines = new LinkedHashMap();

        DownloadManager dm = null;
        try {
            // If the service lookup throws, downloadManager stays null and cancel then skips
            // removing the system downloads.
            dm = context.getSystemService(DownloadManager.class);
        } catch (Exception ignored) {
        }
        this.downloadManager = dm;
        this.prefs = context.getSharedPreferences("kt-engines", Context.MODE_PRIVATE);
        Looper mainLooper = Looper.getMainLooper();
        this.handler = new Handler(mainLooper);
        this.verifying = new HashSet();
        this.pendingTasks = new ConcurrentHashMap();
        this.stats = new HashMap();
        this.fetchThreads = new HashMap();
        this.fetchAttempts = new HashMap();
        this.waiting = new ConcurrentHashMap();

        // getExternalFilesDir returns null when shared storage is unavailable, so engine files
        // then go to internal storage.
        File ext = context.getExternalFilesDir(null);
        if (ext == null) ext = context.getFilesDir();
        File extEngines = new File(ext, "engines");
        extEngines.mkdirs();
        this.engineDir = extEngines;

        // This directory is not created here; when it is missing, listFiles returns null and the
        // cleanup below skips it.
        this.internalEngineDir = new File(context.getFilesDir(), "engines");

        JSONObject obj = new JSONObject(configJson);
        // Only these two keys are read. A missing key is skipped, but a present one lacking parts,
        // file, bytes or sha256 makes the constructor throw JSONException.
        Iterable keys = Arrays.asList("speech", "translate");
        Iterator keyIterator = keys.iterator();

        while (true) {
            if (!keyIterator.hasNext()) break;
            String key = (String) keyIterator.next();
            JSONObject e = obj.optJSONObject(key);

            if (e == null) continue;

            JSONArray partsArr = e.getJSONArray("parts");
            int partCount = partsArr.length();
            ArrayList parts = new ArrayList(partCount);
            int i = 0;
            while (i < partCount) {
                parts.add(partsArr.getString(i));
                i++;
            }

            JSONObject prev = e.optJSONObject("previous");
            Map engines = this.engines;
            String title = e.getString("file");
            long totalBytes = e.getLong("bytes");
            String sha256 = e.getString("sha256");
            // partBytes defaults to 256 MiB.
            long partSize = e.optLong("partBytes", 256L * 1024 * 1024);
            String fallbackStr = e.optString("fallback", "");

            // An empty or absent fallback is stored as null.
            String fallback = fallbackStr.length() == 0
                    ? null
                    : fallbackStr;

            String prevTitle;
            if (prev != null) {
                String s = prev.optString("file", "");
                // An absent previous object or an empty previous.file leaves prevTitle null, and
                // findPreviousFile then finds nothing.
                prevTitle = s == null || s.length() == 0 ? null : s;
            } else prevTitle = null;

            // previous.bytes defaults to 0 when missing.
            long prevSize = prev != null ? prev.optLong("bytes") : 0L;
            DownloadManifest m = new DownloadManifest(key, title, totalBytes, sha256, parts, partSize, fallback, prevTitle, prevSize);
            engines.put(key, m);
        }

        // Remove leftover .partial files from both engine directories.
        File[] internalFiles = this.internalEngineDir.listFiles();
        if (internalFiles != null) {
            List stale = new ArrayList();

            int i = 0;
            while (i < internalFiles.length) {
                File f = internalFiles[i];
                String name = f.getName();
                if (KotlinStrings.endsWith(name, false, ".partial")) stale.add(f);
                i++;
            }

            Iterator it = stale.iterator();
            while (it.hasNext())
                ((File) it.next()).delete();
        }

        File[] pubFiles = this.engineDir.listFiles();
        if (pubFiles != null) {
            List stale = new ArrayList();

            int i = 0;
            while (i < pubFiles.length) {
                File f = pubFiles[i];
                String name = f.getName();
                if (KotlinStrings.endsWith(name, false, ".partial")) stale.add(f);
                i++;
            }
            Iterator it = stale.iterator();
            while (it.hasNext())
                ((File) it.next()).delete();
        }
        this.handler.post(new MainThreadTask(1, this));

        // LinkedHashSet keeps the insertion order.
        Integer[] order = {2, 1, 4};
        LinkedHashSet fmts = new LinkedHashSet(CursorUtil.mapCapacity(3));
        int i = 0;

        while (i < 3) {
            fmts.add(order[i]);
            i++;
        }
        this.formats = fmts;
    }

    /**
     * For example engineEvent("speech", "verifying") builds
     * {"event":"engine","which":"speech","state":"verifying"}.
     */
    public static JSONObject engineEvent(String which, String state) throws JSONException {
        return new JSONObject().put("event", "engine").put("which", which).put("state", state);
    }

    /**
     * Returns true if at least one existing file was deleted. Missing files are ignored, and an
     * empty list gives false.
     */
    public static final boolean deleteFiles(List files) {
        boolean freed = false;
        for (File file : (Iterable<File>) files) {
            if (file.exists()) {
                if (file.delete()) freed = true;
            }
        }
        return freed;
    }

    /**
     * Checks the exception's message together with its cause's message, treating a null message as
     * empty. For example "write failed: ENOSPC (No space left on device)" matches.
     */
    public static boolean isOutOfSpace(Exception e) {
        String msg = e.getMessage();
        String s1;

        if (msg == null) s1 = "";
        else s1 = msg;

        Throwable ct = e.getCause();
        String s2 = "";

        if (ct != null) {
            String ctMsg = ct.getMessage();
            if (ctMsg != null) s2 = ctMsg;
        }

        String all = s1 + " " + s2;
        return KotlinStrings.contains(all, false, "ENOSPC") || KotlinStrings.contains(all, true, "No space");
    }

    /**
     * Any recorded DownloadManager part counts as busy. Without parts, the engine is busy only
     * while it is being verified or its fetch thread is alive.
     */
    public final boolean isBusy(String id) {
        boolean single = parseParts(id).isEmpty();
        boolean result = true;

        if (single) {
            boolean contains;
            synchronized (this.verifying) {
                contains = this.verifying.contains(id);
            }
            if (!contains && !isFetching(id)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns false when no fetch has ever been started for id, and otherwise true only when
     * attempt matches the newest number handed out by startFetch.
     */
    public final boolean isAttemptCurrent(int attempt, String id) {
        Object lock = fetchThreads;
        synchronized (lock) {
            Integer current = (Integer) fetchAttempts.get(id);

            boolean result;

            if (current == null) {
                result = false;
            } else {
                result = current == attempt;
            }
            return result;
        }
    }

    /**
     * Asks DownloadManager to remove every recorded download and ignores any failure there. The
     * stored part list is still cleared, so the entries are forgotten even when removal fails.
     */
    public final void cancel(String id) throws IOException {

        List parts = parseParts(id);

        if (!parts.isEmpty()) {
            try {
                DownloadManager dm = this.downloadManager;

                if (dm != null) {
                    ArrayList ids = new ArrayList(
                            parts.size()
                    );

                    Iterator it = parts.iterator();

                    while (it.hasNext()) {
                        ids.add(Long.valueOf(((DownloadPart) it.next()).downloadId));
                    }

                    long[] arr = CollectionsKt.toLongArray(ids);
                    dm.remove(Arrays.copyOf(arr, arr.length));
                }

            } catch (Exception ignored) {
            }
        }
        saveParts(id, Collections.emptyList());
    }

    /**
     * Rebuilds the DownloadPart list from the comma-separated preference string and returns an
     * empty list for an unknown id. A token needs a decimal download ID and a split index inside
     * 0..urls.size()-1; any other token is dropped. For example "1234:0" becomes
     * DownloadPart(1234, 0, partFileName(0)), and an empty string yields no parts.
     */
    public final List parseParts(String id) {

        DownloadManifest manifest = (DownloadManifest) this.engines.get(id);

        List result;

        if (manifest == null) {
            result = Collections.emptyList();
        } else {
            String raw = this.prefs.getString(id, "");
            String rawValue = raw != null ? raw : "";

            Iterable tokens = KotlinStrings.split(
                    rawValue,
                    new char[]{','}
            );

            ArrayList out = new ArrayList();

            Iterator tokenIterator = tokens.iterator();

            while (tokenIterator.hasNext()) {
                String token = (String) tokenIterator.next();

                List fields = KotlinStrings.split(
                        token,
                        new char[]{':'}
                );

                String den = (String) CollectionsKt.getOrNull(fields, 0);

                // Decimal parse to Long or null; digits are accumulated as a negative value.
                Long downloadId = null;

                if (den != null) {
                    CursorUtil.checkRadix(10);
                    int length = den.length();
                    if (length != 0) {
                        char first = den.charAt(0);
                        // limit is the most negative accumulator allowed: one above Long.MIN_VALUE
                        // for unsigned input, and Long.MIN_VALUE itself after a leading '-'.
                        long limit = -9223372036854775807L;
                        int pos = 0;
                        boolean negative = false;
                        boolean valid = true;
                        // '+' and '-' both sort below '0'. A lone sign, or any other leading
                        // character below '0', makes the token invalid.
                        if (first < '0') {
                            if (length == 1) {
                                valid = false;
                            } else if (first == '-') {
                                limit = Long.MIN_VALUE;
                                negative = true;
                                pos = 1;
                            } else if (first == '+') {
                                pos = 1;
                            } else {
                                valid = false;
                            }
                        }
                        // This bound is only a cheap first test. Once value falls below it, the
                        // exact bound limit / 10 is worked out and checked before the next
                        // multiplication.
                        long maxRadixLimit = -256204778801521550L;
                        long limitBeforeMul = maxRadixLimit;
                        long value = 0L;
                        while (valid && pos < length) {
                            int digit = Character.digit((int) den.charAt(pos), 10);
                            if (digit < 0) {
                                valid = false;
                                break;
                            }
                            if (value < limitBeforeMul) {
                                if (limitBeforeMul != maxRadixLimit) {
                                    valid = false;
                                    break;
                                }
                                limitBeforeMul = limit / 10;
                                if (value < limitBeforeMul) {
                                    valid = false;
                                    break;
                                }
                            }
                            long multiplied = value * 10;
                            // Rejects the digit if subtracting it from value * 10 would pass
                            // limit.
                            if (multiplied < limit + digit) {
                                valid = false;
                                break;
                            }
                            value = multiplied - digit;
                            pos++;
                        }
                        // The magnitude was built up as a negative number, so "42" goes 0, -4, -42
                        // and is negated to 42 here, while "-42" keeps -42.
                        if (valid) downloadId = negative ? value : -value;
                    }
                }

                String split = (String) CollectionsKt.getOrNull(fields, 1);

                // Decimal parse to Integer or null; digits are accumulated as a negative value.
                Integer splitIndex = null;

                if (split != null) {
                    CursorUtil.checkRadix(10);
                    int length = split.length();
                    if (length != 0) {
                        char first = split.charAt(0);
                        int limit = -2147483647;
                        int pos = 0;
                        boolean negative = false;
                        boolean valid = true;
                        if (first < '0') {
                            if (length == 1) {
                                valid = false;
                            } else if (first == '-') {
                                limit = Integer.MIN_VALUE;
                                negative = true;
                                pos = 1;
                            } else if (first == '+') {
                                pos = 1;
                            } else {
                                valid = false;
                            }
                        }
                        // The same two-stage overflow test as the long parse, done in int range
                        // for the split index.
                        int maxRadixLimit = -59652323;
                        int limitBeforeMul = maxRadixLimit;
                        int value = 0;
                        while (valid && pos < length) {
                            int digit = Character.digit((int) split.charAt(pos), 10);
                            if (digit < 0) {
                                valid = false;
                                break;
                            }
                            if (value < limitBeforeMul) {
                                if (limitBeforeMul != maxRadixLimit) {
                                    valid = false;
                                    break;
                                }
                                limitBeforeMul = limit / 10;
                                if (value < limitBeforeMul) {
                                    valid = false;
                                    break;
                                }
                            }
                            int multiplied = value * 10;
                            if (multiplied < limit + digit) {
                                valid = false;
                                break;
                            }
                            value = multiplied - digit;
                            pos++;
                        }
                        if (valid) splitIndex = negative ? value : -value;
                    }
                }

                DownloadPart part = null;

                if (downloadId != null && splitIndex != null) {

                    ArrayList urls = (ArrayList) manifest.urls;
                    IntRange range = new IntRange(
                            0,
                            urls.size() - 1
                    );

                    int index = splitIndex;

                    // Rejects any split index outside the manifest's URL list, including negative
                    // ones.
                    if (index >= 0 && index <= range.getLast()) {
                        long did = downloadId;
                        int ix = splitIndex;

                        String fileName = (String) CollectionsKt.getOrNull(fields, 2);

                        String finalName;

                        int length = fileName != null ? fileName.length() : 0;

                        if (fileName != null && length > 0) {
                            finalName = fileName;
                        } else {
                            // An absent or empty third field falls back to the manifest's own name
                            // for that part.
                            finalName = manifest.partFileName(splitIndex);
                        }

                        part = new DownloadPart(did, ix, finalName);
                    }
                }
                if (part != null) out.add(part);
            }
            result = out;
        }
        return result;
    }

    /**
     * Gives the ".part" file in engineDir. bytesNeeded counts its current length as bytes already
     * fetched, while isPartComplete looks at finalPartFile instead.
     */
    public final File partFile(DownloadManifest m, int split) {
        File engineFile = this.engineDir;

        String partName = m.partFileName(split);

        return new File(engineFile, partName + ".part");
    }

    public final boolean isFetching(String id) {
        Object lock = this.fetchThreads;

        synchronized (lock) {
            Thread thread = (Thread) this.fetchThreads.get(id);

            boolean result;

            if (thread == null) result = false;
            else {
                result = thread.isAlive();
            }

            return result;
        }
    }

    /**
     * Uses StatFs for the engine directory and falls back to getUsableSpace if StatFs throws.
     */
    public final long availableBytes() {
        File dir = this.engineDir;
        long free;
        try {
            free = new StatFs(dir.getPath()).getAvailableBytes();
        } catch (Exception e) {
            free = dir.getUsableSpace();
        }
        return free;
    }

    /**
     * engineFile never returns null for a known id, so the null check cannot fail here. The result
     * is true only if the chosen file exists with exactly manifest.totalBytes.
     */
    public final boolean isDownloaded(String id) {

        Checks.checkParameter(
                id,
                "id"
        );
        DownloadManifest manifest = (DownloadManifest) this.engines.get(id);

        boolean result;
        if (manifest == null) {
            result = false;
        } else {

            File file = engineFile(id);
            Checks.checkNotNull(file);

            boolean exists = file.exists();

            long length = exists ? file.length() : 0L;

            result = exists && length == manifest.totalBytes;
        }
        return result;
    }

    /**
     * add returns false when the id is already in verifying, so repeated calls send no second
     * "verifying" event and start no second VerifyTask thread.
     */
    public final void startVerify(DownloadManifest m) throws JSONException {

        boolean added;

        synchronized (this.verifying) {
            added = this.verifying.add(m.manifestId);
        }
        if (added) {
            String title = m.manifestId;
            EventSink sink = this.eventSink;

            JSONObject ev = engineEvent(title, "verifying");
            Checks.checkExpressionValue(ev, "ev(...)");

            sink.invoke(ev);
            new Thread(new VerifyTask(this, m, 1)).start();
        }
    }

    /**
     * For each incomplete part it counts what is still missing: partLength minus the ".part"
     * file's length, capped at partLength. To that it adds one partSize of staging room and a
     * buffer of 5% of the volume capped at 500 MiB, or 500 MiB flat if StatFs throws. For example,
     * with two 256 MiB parts, one with 100 MiB already fetched, on a 64 GiB volume: 156 + 256 +
     * 256 + 500 = 1168 MiB.
     */
    public final long bytesNeeded(DownloadManifest manifest) {
        int length = manifest.urls.size();
        long partTotal = 0L;

        int i = 0;

        while (i < length) {
            boolean complete = isPartComplete(manifest, i);

            if (!complete) {
                File file = partFile(manifest, i);
                boolean exists = file.exists();
                long alreadyHas = exists ? Math.min(file.length(), manifest.partLength(i)) : 0L;
                partTotal += manifest.partLength(i) - alreadyHas;
            }
            i++;
        }

        long stagingNeed = partTotal + manifest.partSize;
        long bufferNeed;
        try {
            StatFs stats = new StatFs(this.engineDir.getPath());
            long total = stats.getTotalBytes();

            bufferNeed = Math.min(total / 20, 500L * 1024 * 1024);
        } catch (Exception ignored) {
            bufferNeed = 500L * 1024 * 1024;
        }
        return stagingNeed + bufferNeed;
    }

    /**
     * Returns null for an unknown id. The internal copy is chosen only when its length is exactly
     * totalBytes; otherwise the engineDir path is returned, whether or not that file exists.
     */
    public final File engineFile(String id) {

        Checks.checkParameter(
                id,
                "id"
        );
        DownloadManifest manifest = (DownloadManifest) this.engines.get(id);

        if (manifest == null) return null;

        File internal = new File(
                this.internalEngineDir,
                manifest.title
        );

        boolean exists = internal.exists();
        long length = exists ? internal.length() : 0L;
        return exists && length == manifest.totalBytes
                ? internal
                : new File(this.engineDir, manifest.title);
    }

    public final File finalPartFile(DownloadManifest m, int split) {
        File engineFile = this.engineDir;

        String partName = m.partFileName(split);

        return new File(engineFile, partName);
    }

    /**
     * A part counts as complete only when its final file exists with exactly partLength(split)
     * bytes.
     */
    public final boolean isPartComplete(DownloadManifest m, int split) {
        File f = finalPartFile(m, split);
        boolean exists = f.exists();
        long length = exists ? f.length() : 0L;
        boolean result = exists && length == m.partLength(split);
        return result;
    }

    /**
     * Posts one ProgressPoller to the main-thread handler and sets the flag, so later calls do
     * nothing while the flag is set.
     */
    public final void scheduleFlush() {
        if (this.flushScheduled) return;
        this.flushScheduled = true;
        this.handler.post(new ProgressPoller(this));
    }

    /**
     * Looks in engineDir, then internalEngineDir, for a file named previousTitle whose length
     * equals previousSize. Returns null if previousTitle is null or neither file matches.
     */
    public final File findPreviousFile(String id) {
        DownloadManifest manifest = (DownloadManifest) this.engines.get(id);

        if (manifest == null) return null;

        String prevTitle = manifest.previousTitle;

        if (prevTitle == null) return null;

        Iterator iterator = Arrays.asList(
                new File(this.engineDir, prevTitle),
                new File(this.internalEngineDir, prevTitle)
        ).iterator();

        File found = null;

        while (iterator.hasNext()) {

            File file = (File) iterator.next();

            if (file.exists()
                    && file.length() == manifest.previousSize) {
                found = file;
                break;
            }
        }
        return found;
    }

    /**
     * Serializes each part with DownloadFunction.partKey and joins the results with commas. An
     * empty list stores "", which parseParts reads back as no parts. apply writes the change
     * asynchronously.
     */
    public final void saveParts(String id, List parts) throws IOException {
        SharedPreferences.Editor editor = this.prefs.edit();
        EventSink it = DownloadFunction.partKey;
        String prefix = "";
        String postfix = "";

        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        int count = 0;
        for (Object part : parts) {
            if (++count > 1) {
                builder.append(",");
            }
            builder.append((CharSequence) it.invoke(part));
        }
        builder.append(postfix);
        String joined = builder.toString();

        Checks.checkExpressionValue(joined, "toString(...)");
        editor.putString(id, joined).apply();
    }

    /**
     * Builds an "error" engine event with reason "space" and the needed and free byte counts. Only
     * for "speech" does it list data that could be freed: a matching previous engine file and a
     * fully downloaded translate engine. For "translate", canFree is always an empty array.
     */
    public final JSONObject spaceErrorJson(DownloadManifest m) throws JSONException {
        JSONObject ev = engineEvent(m.manifestId, "error")
                .put("reason", "space")
                .put("needed", bytesNeeded(m))
                .put("free", availableBytes());

        JSONArray freeable = new JSONArray();

        boolean equal = Checks.areEqual(m.manifestId, "speech");

        if (equal) {

            File previous = findPreviousFile("speech");

            if (previous != null) {
                freeable.put(
                        new JSONObject().put("what", "previous")
                                .put("bytes", previous.length())
                );
            }

            if (isDownloaded("translate")) {

                JSONObject item = new JSONObject().put("what", "translate");

                File translateFile = engineFile("translate");
                Checks.checkNotNull(translateFile);

                long length = translateFile.length();

                freeable.put(item.put("bytes", length));
            }
        }

        JSONObject result = ev.put("canFree", freeable);
        Checks.checkExpressionValue(result, "put(...)");
        return result;
    }

    /**
     * Records "fetch.<id>" = true in preferences before anything else, even when a fetch is
     * already running. Under the fetchThreads lock, a live thread means nothing more is done;
     * otherwise the attempt number rises, for example from absent to 1 and then to 2, and a new
     * "kt-fetch-<id>" thread starts with that number. scheduleFlush runs outside the lock and only
     * when a new thread was started.
     */
    public final void startFetch(DownloadManifest m) {

        SharedPreferences.Editor editor = this.prefs.edit();

        String key = "fetch." + m.manifestId;

        editor.putBoolean(key, true).apply();

        Object lock = this.fetchThreads;

        boolean alreadyRunning = false;

        synchronized (lock) {
            Thread t = (Thread) this.fetchThreads.get(m.manifestId);

            alreadyRunning = t != null && t.isAlive();

            if (!alreadyRunning) {

                Integer a = (Integer) this.fetchAttempts.get(m.manifestId);

                int current = a == null ? 0 : a;

                int attempt = current + 1;

                this.fetchAttempts.put(
                        m.manifestId,
                        attempt
                );

                Thread created = new Thread(new DispatchTask(this, m, attempt),"kt-fetch-" + m.manifestId);

                this.fetchThreads.put(m.manifestId, created);

                created.start();
            }
        }
        if (!alreadyRunning) scheduleFlush();
    }
}
