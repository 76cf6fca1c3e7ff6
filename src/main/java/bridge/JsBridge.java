/*
 * Receives calls from the page's script, which WebView delivers on a background thread, and turns
 * each one into a reply or deferred work. post parses a message of id, op and args, then switches
 * on op. Simple queries and settings are answered at once. Work that needs the UI or an activity
 * launcher is posted to mainHandler. Blocking work starts on a new Thread, or on the executor for
 * engine commands. The posted tasks are given the request id along with the activity. pcmChunk
 * streams audio samples separately: it fills the activity's shared buffer until the last chunk
 * arrives. Checked exceptions are rethrown unchecked.
 */
package bridge;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.ixrivio.khbros.transcribe.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import runtime.Checks;
import util.CursorUtil;
import app.range.KotlinStrings;

/**
 * Interface exposed to the page's script. Requests arrive as JSON messages and are answered
 * through the activity under the request id.
 */
public final class JsBridge {
    /**
     * The bridge keeps no state of its own; every buffer, field and reply channel it touches
     * belongs to this activity.
     */
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    /** Returns the string under {@code key}, or null when it is empty or "null". */
    public static final String optStringOrNull(JSONObject object, String key) {
        // The "" default covers a missing key. optString renders a JSON null as the text "null",
        // hence the second test. For example, {"k":null} gives null and {"k":"a"} gives "a".
        String value = object.optString(key, "");
        Checks.checkNotNull(value);
        return value.length() <= 0 || value.equals("null") ? null : value;
    }

    /**
     * Collects base64 chunks of little-endian float PCM; the last chunk hands the samples to the
     * activity and releases the latch it may wait on.
     */
    @JavascriptInterface
    public final void pcmChunk(String b64, boolean last, String name) throws IOException {
        Checks.checkNotNullParameter(b64, "b64");
        Checks.checkNotNullParameter(name, "name");
        // An empty chunk adds nothing, but it can still carry last and so finish the stream.
        if (b64.length() > 0) {
            this.activity.buffer.write(Base64.decode(b64, 0));
        }
        if (last) {
            // The buffer is reset right after copying, so the next stream starts empty. Because
            // the buffer is shared, chunks of two streams must not interleave.
            byte[] byteArray = this.activity.buffer.toByteArray();
            this.activity.buffer.reset();
            // The bytes are read as little-endian 32-bit floats. Trailing bytes that do not fill a
            // whole float are left out, so 10 bytes give 2 samples.
            FloatBuffer floatBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            float[] samples = new float[floatBuffer.remaining()];
            floatBuffer.get(samples);
            this.activity.samples = samples;
            // The latch is optional: with none set, the samples are only stored for later use.
            CountDownLatch countDownLatch = this.activity.samplesReady;
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
        }
    }

    /** Dispatches one request by its op name; unknown ops get an error reply. */
    @JavascriptInterface
    public final void post(String msg) {
        try {
            JSONObject args;
            Checks.checkNotNullParameter(msg, "msg");
            // A malformed message throws and is rethrown to the caller. A missing id reads as 0.
            JSONObject message = new JSONObject(msg);
            int requestId = message.optInt("id");
            String op = message.optString("op");
            // An object value is returned as its JSON text. The raw text is kept because prefsSet
            // and engine use it unparsed, while malformed args only fall back to an empty object.
            String argsText = message.optString("args", "{}");
            try {
                args = new JSONObject(argsText);
            } catch (Exception ignored) {
                args = new JSONObject();
            }
            switch (op) {
                case "appInfo": {
                    MainActivity host = this.activity;
                    // recordingsDir depends on the API level: Android 12 (S) and later report a
                    // folder under Recordings, and older releases one under Music.
                    String reply = new JSONObject().put("platform", "android").put("version", "1.2.4").put("isolator", "rnnoise").put("recordingsDir", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "Recordings/KBros Transcribe" : "Music/KBros Transcribe").put("cloud", true).put("engineRemove", true).toString();
                    Checks.checkNotNullExpressionValue(reply, "toString(...)");
                    host.replyToJs(requestId, reply);
                    return;
                }
                case "saveText": {
                    MainActivity host = this.activity;
                    // Nothing is sent here. The request id is handed to the posted
                    // PageRequestTask, and the mode number selects what it does.
                    host.mainHandler.post(new PageRequestTask(host, requestId, args, 2));
                    return;
                }
                case "pasteText": {
                    MainActivity host = this.activity;
                    host.mainHandler.post(new ActionRunnable(host, requestId, 5));
                    return;
                }
                case "saveDialog": {
                    MainActivity host = this.activity;
                    host.mainHandler.post(new PageRequestTask(args, host, requestId, 1));
                    return;
                }
                case "copyText": {
                    MainActivity host = this.activity;
                    host.mainHandler.post(new PageRequestTask(host, args, requestId));
                    return;
                }
                case "reveal": {
                    MainActivity host = this.activity;
                    host.mainHandler.post(new PageRequestTask(host, requestId, args, 4));
                    return;
                }
                case "setLanguage":
                case "setTheme": {
                    MainActivity host = this.activity;
                    // Both ops are acknowledged without any use of their args.
                    host.replyToJs(requestId, "{\"ok\":true}");
                    return;
                }
                case "openLink": {
                    MainActivity host = this.activity;
                    host.mainHandler.post(new PageRequestTask(args, host, requestId, 11));
                    return;
                }
                case "cloudKey": {
                    MainActivity host = this.activity;
                    // The cloud ops and liveClip each start a plain new thread with their mode
                    // number, not the shared executor.
                    new Thread(new PageRequestTask(args, host, requestId, 7)).start();
                    return;
                }
                case "cloudPrepare": {
                    MainActivity host = this.activity;
                    new Thread(new PageRequestTask(host, requestId, args, 8)).start();
                    return;
                }
                case "cloudSend": {
                    MainActivity host = this.activity;
                    new Thread(new PageRequestTask(host, requestId, args, 9)).start();
                    return;
                }
                case "liveClip": {
                    MainActivity host = this.activity;
                    new Thread(new PageRequestTask(host, requestId, args, 10)).start();
                    return;
                }
                case "prefsGet": {
                    MainActivity host = this.activity;
                    // prefs.v1 holds the page's whole preferences document as one string. A null
                    // from getString is answered as "{}".
                    String string = ((SharedPreferences) host.prefsProvider.getValue()).getString("prefs.v1", "{}");
                    host.replyToJs(requestId, string == null ? "{}" : string);
                    return;
                }
                case "prefsSet": {
                    SharedPreferences.Editor edit = ((SharedPreferences) this.activity.prefsProvider.getValue()).edit();
                    // The args text is stored as it arrived, with no validation, so prefsGet
                    // returns exactly what was last set.
                    edit.putString("prefs.v1", argsText);
                    edit.apply();
                    this.activity.replyToJs(requestId, "{\"ok\":true}");
                    return;
                }
                case "sessionSave": {
                    String sessionJson = args.optString("json", "");
                    File filesDir = this.activity.getFilesDir();
                    File sessionFile = new File(filesDir, "session.json");
                    String reply = "{\"ok\":true}";
                    try {
                        Checks.checkNotNull(sessionJson);
                        // An empty json clears the session by deleting the file.
                        if (sessionJson.length() == 0) {
                            sessionFile.delete();
                        } else {
                            File tempDir = this.activity.getFilesDir();
                            File tempFile = new File(tempDir, "session.json.tmp");
                            Charset charset = Charsets.UTF_8;
                            Checks.checkNotNullParameter(charset, "charset");
                            byte[] bytes = sessionJson.getBytes(charset);
                            Checks.checkNotNullExpressionValue(bytes, "getBytes(...)");
                            // The data is written to a temporary file and then renamed over
                            // session.json, so a write that fails partway does not touch the
                            // existing file.
                            FilesKt.writeBytes(tempFile, bytes);
                            tempFile.renameTo(sessionFile);
                        }
                    } catch (Exception e) {
                        // A session that could not be written, e.g. with storage full, is reported.
                        reply = "{\"ok\":false}";
                    }
                    this.activity.replyToJs(requestId, reply);
                    return;
                }
                case "sessionLoad": {
                    MainActivity host = this.activity;
                    JSONObject result = new JSONObject();
                    String sessionJson = "";
                    // Any failure, including a missing file, leaves json as the empty string, so
                    // the reply always has the form {"json": ...}.
                    try {
                        File filesDir = this.activity.getFilesDir();
                        File sessionFile = new File(filesDir, "session.json");
                        Charset charset = Charsets.UTF_8;
                        Checks.checkNotNullParameter(charset, "charset");
                        InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(sessionFile), charset);
                        String text;
                        try {
                            // closeFinally closes the reader on both paths. On failure it is given
                            // the error, which is then rethrown into the surrounding catch.
                            text = CursorUtil.readText(inputStreamReader);
                        } catch (Throwable failure) {
                            CursorUtil.closeFinally(inputStreamReader, failure);
                            throw failure;
                        }
                        CursorUtil.closeFinally(inputStreamReader, (Throwable) null);
                        sessionJson = text;
                    } catch (Exception ignored) {
                    }
                    String reply = result.put("json", sessionJson).toString();
                    Checks.checkNotNullExpressionValue(reply, "toString(...)");
                    host.replyToJs(requestId, reply);
                    return;
                }
                case "loadNote": {
                    // Keeps only the non-empty path strings from parts, in their order. Entries
                    // that are not objects are skipped.
                    ArrayList paths = new ArrayList();
                    JSONArray parts = args.optJSONArray("parts");
                    if (parts != null) {
                        int length = parts.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject part = parts.optJSONObject(i);
                            if (part != null) {
                                String partPath = part.optString("path");
                                if (partPath != null) {
                                    String path = partPath.length() > 0 ? partPath : null;
                                    if (path != null) {
                                        paths.add(path);
                                    }
                                }
                            }
                        }
                    }
                    MainActivity host = this.activity;
                    // The request is acknowledged before any loading starts. Later progress
                    // reaches the page as script events through evalJs.
                    host.replyToJs(requestId, "{\"ok\":true}");
                    MainActivity loader = this.activity;
                    // sampleCount is incremented, and its new value goes to AudioLoadTask mode 1
                    // in place of the request id, so each loadNote call passes a different number.
                    loader.sampleCount++;
                    int state = loader.sampleCount;
                    // Tells the page that loading has entered the decode stage before the loader
                    // thread starts.
                    String event = MainActivity.eventJson("loading").put("stage", "decode").toString();
                    Checks.checkNotNullExpressionValue(event, "toString(...)");
                    loader.evalJs(event);
                    new Thread(new AudioLoadTask(paths, loader, state, 1)).start();
                    return;
                }
                case "projectSave": {
                    String path = args.optString("path", "");
                    Checks.checkNotNull(path);
                    if (KotlinStrings.startsWith(path, "content://")) {
                        MainActivity host = this.activity;
                        new Thread(new BridgeTask(path, host, args, requestId)).start();
                        return;
                    }
                    MainActivity host = this.activity;
                    host.mainHandler.post(new PageRequestTask(host, requestId, args, 0));
                    return;
                }
                case "projectOpen": {
                    MainActivity host = this.activity;
                    host.mainHandler.post(new ActionRunnable(host, requestId, 4));
                    return;
                }
                case "addFiles": {
                    MainActivity host = this.activity;
                    host.mainHandler.post(new ActionRunnable(host, requestId, 1));
                    return;
                }
                case "recStart": {
                    MainActivity host = this.activity;
                    host.mainHandler.post(new ActionRunnable(host, requestId, 2));
                    return;
                }
                case "recStop": {
                    MainActivity host = this.activity;
                    // Stopping runs on its own thread, while starting is posted to the main
                    // thread.
                    new Thread(new ActionRunnable(host, requestId, 3)).start();
                    return;
                }
                case "recCancel": {
                    MainActivity host = this.activity;
                    // Cancel, pause and resume act on the session directly from the bridge thread
                    // and are acknowledged at once.
                    host.getSession().stopRecording(false);
                    host.replyToJs(requestId, "{\"ok\":true}");
                    return;
                }
                case "recPause": {
                    MainActivity host = this.activity;
                    host.getSession().paused = true;
                    host.replyToJs(requestId, "{\"ok\":true}");
                    return;
                }
                case "recResume": {
                    MainActivity host = this.activity;
                    host.getSession().paused = false;
                    host.replyToJs(requestId, "{\"ok\":true}");
                    return;
                }
                case "ready": {
                    MainActivity host = this.activity;
                    host.mainHandler.post(new ActionRunnable(host, requestId, 0));
                    return;
                }
                case "engine": {
                    MainActivity host = this.activity;
                    // The whole raw args text becomes the engine command, and the parsed args
                    // travel with it.
                    host.executor.execute(new BridgeTask(argsText, args, host, requestId));
                    return;
                }
                case "exists": {
                    JSONArray existing = new JSONArray();
                    JSONArray paths = args.optJSONArray("paths");
                    if (paths != null) {
                        int length = paths.length();
                        for (int i = 0; i < length; i++) {
                            String path = paths.optString(i);
                            Checks.checkNotNull(path);
                            // Gives one boolean per input, in the same order. An empty string
                            // gives false without touching the file system, and the others are
                            // tested as local file paths.
                            existing.put(path.length() > 0 && new File(path).exists());
                        }
                    }
                    MainActivity host = this.activity;
                    String reply = new JSONObject().put("exists", existing).toString();
                    Checks.checkNotNullExpressionValue(reply, "toString(...)");
                    host.replyToJs(requestId, reply);
                    return;
                }
                case "engines": {
                    MainActivity host = this.activity;
                    EngineDownloader engineDownloader = host.downloader;
                    // downloader is set after construction. Reading it before then throws, named
                    // "engines", and the throw null after that is never reached.
                    if (engineDownloader == null) {
                        Checks.throwUninitializedPropertyAccessException("engines");
                        throw null;
                    }
                    JSONObject engines = new JSONObject();
                    for (Map.Entry entry : (Set<Map.Entry>) engineDownloader.engines.entrySet()) {
                        String key = (String) entry.getKey();
                        DownloadManifest downloadManifest = (DownloadManifest) entry.getValue();
                        // installed is true when the current file is downloaded or a previous file
                        // exists. path names the current file unless only a previous one exists;
                        // that case is also marked upgrade. For example, not downloaded with a
                        // previous file gives installed true, the previous path and upgrade true.
                        boolean isDownloaded = engineDownloader.isDownloaded(key);
                        File previousFile = engineDownloader.findPreviousFile(key);
                        JSONObject installed = new JSONObject().put("installed", isDownloaded || previousFile != null);
                        File shownFile;
                        if (isDownloaded || previousFile == null) {
                            shownFile = engineDownloader.engineFile(key);
                            Checks.checkNotNull(shownFile);
                        } else {
                            shownFile = previousFile;
                        }
                        JSONObject info = installed.put("path", shownFile.getAbsolutePath()).put("bytes", downloadManifest.totalBytes);
                        if (!isDownloaded && previousFile != null) {
                            info.put("upgrade", true);
                        }
                        // Progress is reported only for engines that are not downloaded and are
                        // busy. received is the first value of the pending pair, or 0 when there
                        // is none.
                        if (!isDownloaded && engineDownloader.isBusy(key)) {
                            Pair progress = (Pair) engineDownloader.pendingTasks.get(key);
                            info.put("downloading", true).put("received", progress != null ? ((Number) progress.getFirst()).longValue() : 0).put("total", downloadManifest.totalBytes);
                        }
                        engines.put(key, info);
                    }
                    String reply = engines.toString();
                    Checks.checkNotNullExpressionValue(reply, "toString(...)");
                    host.replyToJs(requestId, reply);
                    return;
                }
                case "engineDownload": {
                    EngineDownloader engineDownloader = this.activity.downloader;
                    if (engineDownloader == null) {
                        Checks.throwUninitializedPropertyAccessException("engines");
                        throw null;
                    }
                    String which = args.optString("which");
                    Checks.checkNotNullExpressionValue(which, "optString(...)");
                    // Download (mode 1) and cancel (mode 0) are posted to the downloader's own
                    // handler and acknowledged at once, without waiting for them to run.
                    engineDownloader.handler.post(new DownloadTask(engineDownloader, which, 1));
                    this.activity.replyToJs(requestId, "{\"ok\":true}");
                    return;
                }
                case "engineCancel": {
                    EngineDownloader engineDownloader = this.activity.downloader;
                    if (engineDownloader == null) {
                        Checks.throwUninitializedPropertyAccessException("engines");
                        throw null;
                    }
                    String which = args.optString("which");
                    Checks.checkNotNullExpressionValue(which, "optString(...)");
                    engineDownloader.handler.post(new DownloadTask(engineDownloader, which, 0));
                    this.activity.replyToJs(requestId, "{\"ok\":true}");
                    return;
                }
                case "engineFree": {
                    MainActivity host = this.activity;
                    // Freeing an engine runs as PageRequestTask mode 6 on a new thread.
                    new Thread(new PageRequestTask(args, host, requestId, 6)).start();
                    return;
                }
                default: {
                    MainActivity host = this.activity;
                    // The reply uses the same ok/error shape as the other failure replies, keyed
                    // by the request id.
                    host.replyToJs(requestId, "{\"ok\":false,\"error\":\"unknown op\"}");
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows failures unchecked, since the bridge methods declare no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
