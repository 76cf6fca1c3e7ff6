/*
 * Starts the native engine through Kt, wires its events and the shared EngineDownloader to this
 * activity, builds the WebView with a JavaScript bridge, starts the playback thread, and then
 * processes the launching intent. Requests from the page carry numeric ids, and results go back as
 * KTB.reply scripts posted to the main thread by replyToJs. Shared or opened audio is copied into
 * the recordings folder on a background thread. Microphone capture writes a WAV file on its own
 * thread. onDestroy stops the playback loop and any recording.
 */
package com.ixrivio.khbros.transcribe;

import util.CursorUtil;

import bridge.ActivityResultHandler;

import bridge.GroqKeyManager;

import bridge.AssetWebViewClient;

import bridge.AudioRecorder;

import bridge.EngineDownloader;

import bridge.JsBridge;

import bridge.JsBridgeCallback;

import bridge.JsEvalTask;

import bridge.RecorderState;

import bridge.ResourceInterceptor;

import bridge.ServiceFactory;

import bridge.StreamIntents;

import bridge.WavWriterTask;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import support.DownloaderLock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import importer.ImportTask;

import kotlin.Pair;

import kotlin.io.FilesKt;

import kotlin.text.Charsets;

import lazy.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webview.assets.AssetsPathHandler;
import webview.assets.WebViewAssetLoader;

/**
 * Hosts the bundled web UI in a WebView served from the app's assets and
 * bridges it to the native engine through the `KTAndroid` JavascriptInterface.
 */
public final class MainActivity extends ComponentActivity {
    /**
     * Assigned 0 in the static block and never changed.
     */
    public static final int NONE;
    public JSONObject saveJson;
    public EngineDownloader downloader;
    public File saveFile;
    public int saveId;
    public JSONObject pickJson;
    /**
     * Volatile so that a write made on one thread is seen by reads on other threads without
     * locking.
     */
    public volatile int sampleCount;
    public Pair pendingPick;
    public int pickId;
    public volatile int sampleOffset;
    public volatile float[] samples;
    public volatile CountDownLatch samplesReady;
    public WebView web;
    /** Intents that arrive before this is set wait in pendingIntent. */
    public boolean ready;
    public Intent pendingIntent;
    public Pair pendingSave;
    /**
     * Tied to the main looper, so the tasks posted by replyToJs and evalJs run on the UI thread,
     * which is where the WebView was created and must be used.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList pendingUris = new ArrayList<>();
    /**
     * getValue on this provider is cast to File at each use and gives the folder that importUri
     * and startRecording write into.
     */
    public final Provider recordingDirProvider;
    /**
     * Its value is cast to AudioRecorder; getSession is the accessor, and onCreate, startRecording
     * and onDestroy all use the same instance.
     */
    public final Provider sessionProvider;
    /** Playback loop; its thread is started in onCreate and stopped in onDestroy. */
    public final RecorderState playerLoop;
    public final ByteArrayOutputStream buffer;
    public final Provider prefsProvider;
    public final HashMap pending;
    public final Provider groqKeysProvider;
    public final Provider cloudDirProvider;
    /**
     * A cached pool: it reuses idle threads and creates new ones as tasks arrive, without a fixed
     * upper limit.
     */
    public final ExecutorService executor;
    public final ActivityResultLauncher pickLauncher;
    public final ActivityResultLauncher openLauncher;
    public final ActivityResultLauncher saveProjectLauncher;
    public final ActivityResultLauncher browseLauncher;
    public final ActivityResultLauncher saveAudioLauncher;
    public final ActivityResultLauncher saveFileLauncher;
    /**
     * Maps a lowercase file extension to a MIME type; ogg, opus and oga all map to audio/ogg. The
     * linked map keeps the insertion order given below.
     */
    public final LinkedHashMap mimeByExtension;

    static {
        NONE = 0;
    }

    public MainActivity() {
        // Each provider wraps a ServiceFactory bound to this activity, and the integer argument
        // differs between them.
        recordingDirProvider = new Provider(new ServiceFactory(this, 2));
        sessionProvider = new Provider(new ServiceFactory(this, 4));
        playerLoop = new RecorderState();
        buffer = new ByteArrayOutputStream();
        prefsProvider = new Provider(new ServiceFactory(this, 3));
        pending = new HashMap<>();
        groqKeysProvider = new Provider(new ServiceFactory(this, 0));
        cloudDirProvider = new Provider(new ServiceFactory(this, 1));
        executor = Executors.newCachedThreadPool();
        // The launchers are registered during construction, because registerForActivityResult must
        // be called before the activity reaches STARTED. Each one gets its own
        // ActivityResultHandler index.
        pickLauncher = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new ActivityResultHandler(this, 0));
        openLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultHandler(this, 1));
        saveProjectLauncher = registerForActivityResult(new ActivityResultContracts.CreateDocument("application/octet-stream"),
                new ActivityResultHandler(this, 2));
        browseLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultHandler(this, 3));
        saveAudioLauncher = registerForActivityResult(new ActivityResultContracts.CreateDocument("audio/*"), new ActivityResultHandler(this, 4));
        saveFileLauncher = registerForActivityResult(new ActivityResultContracts.CreateDocument("*/*"), new ActivityResultHandler(this, 5));
        Pair[] pairs = new Pair[7];
        pairs[0] = new Pair("ogg", "audio/ogg");
        pairs[1] = new Pair("opus", "audio/ogg");
        pairs[2] = new Pair("oga", "audio/ogg");
        pairs[3] = new Pair("mp3", "audio/mpeg");
        pairs[4] = new Pair("m4a", "audio/mp4");
        pairs[5] = new Pair("flac", "audio/flac");
        pairs[6] = new Pair("webm", "audio/webm");
        LinkedHashMap map = new LinkedHashMap<>(CursorUtil.mapCapacity(7));
        for (int i = 0; i < 7; i++) {
            Pair pair = pairs[i];
            map.put(pair.getFirst(), pair.getSecond());
        }
        mimeByExtension = map;
    }

    /**
     * For example, eventJson("done") gives {"event":"done"}; callers add further keys with put.
     */
    public static JSONObject eventJson(String name) throws JSONException {
        return new JSONObject().put("event", name);
    }

    /** U+2028 and U+2029 are valid in JSON but end a line in older JavaScript. */
    public static String escapeJs(String s) {
        return s.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /** Copies the document into the recordings folder; returns null on failure. */
    public final JSONObject importUri(Uri uri) {
        try {
            // This is the unsanitized display name, and it is returned as "name".
            String name = queryDisplayName(uri);
            File recordingDir = (File) recordingDirProvider.getValue();
            // A base-36 millisecond stamp keeps names short and unique per millisecond; for
            // example, 46656 ms gives "1000".
            String stamp = Long.toString(System.currentTimeMillis(), 36);
            // Replaces each of \ / : * ? " < > | with an underscore, so "a/b:c.m4a" becomes
            // "a_b_c.m4a" before it is joined to the stamp.
            Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|]");
            String safeName = pattern.matcher(name).replaceAll("_");
            File file = new File(recordingDir, stamp + "-" + safeName);
            // openInputStream may return null; requireNonNull turns that into an exception, so the
            // catch returns null.
            try (InputStream in = Objects.requireNonNull(getContentResolver().openInputStream(uri));
                    FileOutputStream out = new FileOutputStream(file)) {
                CursorUtil.copyTo(in, out, 8192);
            }
            return new JSONObject().put("path", file.getAbsolutePath()).put("name", name)
                    .put("uri", uri.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The name comes from the provider's _display_name column when the query gives a non-null
     * value. A null cursor, an empty cursor, a null value or any query exception falls through to
     * the URI path.
     */
    public final String queryDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null) {
                    return name;
                }
            }
        } catch (Exception e) {
            // fall back to the last path segment
        }
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment == null) {
            return "Recording";
        }
        // Takes the text after the last '/', so a segment "primary:Music/talk.m4a" gives
        // "talk.m4a".
        int slash = lastPathSegment.lastIndexOf('/');
        return slash == -1 ? lastPathSegment : lastPathSegment.substring(slash + 1);
    }

    public final JSONObject cloudTranscribe(JSONObject payload) throws JSONException {
        JSONObject reply;
        try {
            Kt kt = Kt.INSTANCE;
            File cloudDir = (File) cloudDirProvider.getValue();
            // The caller's payload object is modified in place: "cmd" and "dir" are added to it
            // before it is serialized.
            String request = payload.put("cmd", "cloudAudio").put("dir", cloudDir.getAbsolutePath()).toString();
            reply = new JSONObject(kt.call(request));
        } catch (Exception e) {
            // Any failure, whether from the native call or from parsing its reply, gives
            // {"ok":false}, so callers always get an object back.
            reply = new JSONObject().put("ok", false);
        }
        // Each object in "chunks" is labelled as a WAV file with name "audio.wav" and mime
        // "audio/wav"; entries that are not objects are skipped.
        JSONArray chunks = reply.optJSONArray("chunks");
        if (chunks != null) {
            int count = chunks.length();
            for (int i = 0; i < count; i++) {
                JSONObject chunk = chunks.optJSONObject(i);
                if (chunk != null) {
                    JSONObject named = chunk.put("name", "audio.wav");
                    if (named != null) {
                        named.put("mime", "audio/wav");
                    }
                }
            }
        }
        return reply;
    }

    public final GroqKeyManager groqKeys() {
        return (GroqKeyManager) groqKeysProvider.getValue();
    }

    public final AudioRecorder getSession() {
        return (AudioRecorder) sessionProvider.getValue();
    }

    /** Imports the audio shared or opened through the intent. */
    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Until ready is true, only the most recent intent is kept, and a later one overwrites it.
        if (!ready) {
            pendingIntent = intent;
            return;
        }
        String action = intent.getAction();
        // Only SEND_MULTIPLE, VIEW and SEND yield URIs. Any other action, a missing extra or a
        // missing data URI leaves the list empty, and the method returns without importing.
        List uris = Collections.emptyList();
        if (action != null) {
            switch (action) {
                case "android.intent.action.SEND_MULTIPLE": {
                    List list;
                    // On API 33 and above the StreamIntents helpers are used in place of the
                    // untyped getParcelable calls.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        list = StreamIntents.getStreamUris(intent);
                    } else {
                        list = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                    }
                    if (list != null) {
                        uris = list;
                    }
                    break;
                }
                case "android.intent.action.VIEW": {
                    Uri data = intent.getData();
                    if (data != null) {
                        uris = CursorUtil.toUriList(data);
                    }
                    break;
                }
                case "android.intent.action.SEND": {
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        uri = (Uri) StreamIntents.getStreamUri(intent);
                    } else {
                        uri = intent.getParcelableExtra("android.intent.extra.STREAM");
                    }
                    if (uri != null) {
                        uris = CursorUtil.toUriList(uri);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (uris.isEmpty()) {
            return;
        }
        // The copy runs off the UI thread on a new, plain thread rather than on the executor.
        new Thread(new ImportTask(uris, this, 2)).start();
    }

    public final boolean openFolder(String documentId) {
        boolean opened;
        try {
            // documentId is a document id for the external storage provider, so the URI names a
            // folder there.
            Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", documentId);
            Intent intent = new Intent("android.intent.action.VIEW")
                    .setDataAndType(uri, "vnd.android.document/directory");
            opened = true;
            // If startActivity throws, the catch sets opened back to false.
            startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            opened = false;
        }
        return opened;
    }

    /** Unpacks a project into its own folder; returns null on failure. */
    public final JSONObject importProject(Uri uri) {
        JSONObject result = null;
        try {
            File filesDir = getFilesDir();
            String stamp = Long.toString(System.currentTimeMillis(), 36);
            // Each import gets a fresh folder, projects/<base-36 millisecond stamp>, under
            // internal files.
            File destDir = new File(filesDir, "projects/".concat(stamp));
            destDir.mkdirs();
            String json;
            try (InputStream in = Objects.requireNonNull(getContentResolver().openInputStream(uri))) {
                json = CursorUtil.extractProject(in, destDir);
            }
            // A null result from extractProject means the archive was not a usable project, so the
            // half-filled folder is removed and null is returned.
            if (json == null) {
                FilesKt.deleteRecursively(destDir);
            } else {
                if (!new File(destDir, "audio").exists()) {
                    FilesKt.deleteRecursively(destDir);
                }
                result = new JSONObject().put("json", json).put("path", uri.toString())
                        .put("name", queryDisplayName(uri)).put("dir", destDir.getAbsolutePath());
            }
        } catch (Exception e) {
            // result stays null
        }
        return result;
    }

    public final boolean replyToJs(int id, String json) {
        // The JSON is spliced in as a raw JavaScript literal; for id 7 and {"ok":true} the script
        // is KTB.reply(7, {"ok":true}). json must therefore be valid JSON text.
        String script = "KTB.reply(" + id + ", " + escapeJs(json) + ")";
        JsEvalTask task = new JsEvalTask(this, script, 1);
        // Returns whether the task was queued, not whether the page received the reply.
        return mainHandler.post(task);
    }

    @Override
    public final void onBackPressed() {
        // The task moves to the background instead of the activity finishing, so the WebView, the
        // engine and any recording keep running.
        moveTaskToBack(true);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            Kt kt = Kt.INSTANCE;
            String nativeLibraryDir = getApplicationInfo().nativeLibraryDir;
            // start returns early if an engine already exists, so a recreated activity reuses the
            // engine. The listener is replaced each time so events reach the current activity.
            kt.start(nativeLibraryDir);
            kt.setListener(new JsBridgeCallback(this, 0));
            DownloaderLock lock = EngineDownloader.LOCK;
            EngineDownloader engineDownloader = EngineDownloader.instance;
            // Double-checked creation: the instance is checked again inside the lock, so a caller
            // that waited for the lock reuses the instance built by the first caller.
            if (engineDownloader == null) {
                synchronized (lock) {
                    engineDownloader = EngineDownloader.instance;
                    if (engineDownloader == null) {
                        Context applicationContext = getApplicationContext();
                        // The list of engines is read once from the bundled assets, and only when
                        // the shared downloader is first created.
                        InputStream stream = getAssets().open("web/engines.json");
                        InputStreamReader reader = new InputStreamReader(stream, Charsets.UTF_8);
                        String engines = CursorUtil.readText(new BufferedReader(reader, 8192));
                        engineDownloader = new EngineDownloader(applicationContext, engines);
                        EngineDownloader.instance = engineDownloader;
                    }
                }
            }
            downloader = engineDownloader;
            // eventSink is pointed at this activity on every create, even when the downloader
            // already existed.
            engineDownloader.eventSink = new JsBridgeCallback(this, 1);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Page URLs under /assets/ are served from the APK's assets, and URLs under /__file/
            // go to ResourceInterceptor.
            WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                    .addPathHandler("/assets/", new AssetsPathHandler(this))
                    .addPathHandler("/__file/", new ResourceInterceptor(this))
                    .build();
            web = new WebView(this);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setDomStorageEnabled(true);
            // Blocks file: URLs in the WebView; pages are loaded from the asset domain instead.
            web.getSettings().setAllowFileAccess(false);
            // Lets the page start audio without a user tap.
            web.getSettings().setMediaPlaybackRequiresUserGesture(false);
            web.addJavascriptInterface(new JsBridge(this), "KTAndroid");
            web.setWebViewClient(new AssetWebViewClient(assetLoader));
            setContentView(web);
            // darker background when the night UI mode is on
            web.setBackgroundColor((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? -15854565 : -1117450);
            // appassets.androidplatform.net is the default domain that WebViewAssetLoader
            // intercepts, so this loads the bundled assets/web/index.html.
            web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html");
            RecorderState player = playerLoop;
            // Guarded by the running flag, so a second onCreate on the same activity does not
            // start a second player thread.
            if (!player.running) {
                player.running = true;
                Thread thread = new Thread(() -> player.playLoop(), "kt-player");
                // Playback runs at the highest thread priority.
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
                player.thread = thread;
            }
            AudioRecorder recorder = getSession();
            recorder.levelListener = new JsBridgeCallback(this);
            // If ready is still false, this intent is only stored in pendingIntent.
            handleIntent(getIntent());
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException from the asset read are rethrown as they are,
            // without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onDestroy() {
        try {
            RecorderState player = playerLoop;
            // The flag is cleared first; notifyAll then wakes the loop if it is waiting on the
            // lock, so it can see the flag and exit.
            player.running = false;
            synchronized (player.lock) {
                player.lock.notifyAll();
            }
            Thread thread = player.thread;
            if (thread != null) {
                // Waits at most half a second; if the thread is still alive after that, teardown
                // continues anyway.
                thread.join(500L);
            }
            getSession().stopRecording(false);
            super.onDestroy();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public final void evalJs(String script) {
        JsEvalTask task = new JsEvalTask(this, script, 0);
        mainHandler.post(task);
    }

    /** Starts a 48 kHz mono 16-bit WAV recording and replies to the JS request id. */
    public final void startRecording(int id) throws IOException, InterruptedException, JSONException {
        AudioRecorder recorder = getSession();
        File dir = (File) recordingDirProvider.getValue();
        // Any recording already in progress is stopped first, so only one recording runs at a
        // time.
        recorder.stopRecording(false);
        // A negative result is an error code, and the reason stays "nomic".
        int minBufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        String reason = "nomic";
        if (minBufferSize > 0) {
            AudioRecord record;
            try {
                // The buffer is at least 19200 bytes, which is
                // 200 ms: 48000 Hz × 2 bytes = 96000 bytes/s, × 0.2 s.
                record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 19200));
            } catch (Exception e) {
                record = null;
            }
            if (record != null) {
                // A record that failed to initialize is released, and the reason stays "nomic".
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    record.release();
                } else {
                    dir.mkdirs();
                    // Locale.US keeps the name in ASCII digits whatever the device locale; the
                    // name has the form "Recording yyyy-MM-dd at HH.mm.ss.wav".
                    File file = recorder.outputFile = new File(dir,
                            "Recording "
                            + new SimpleDateFormat("yyyy-MM-dd 'at' HH.mm.ss", Locale.US).format(new Date()) + ".wav");
                    // Byte count, pause flag, AudioRecord and running flag are reset before the
                    // writer thread starts, so it begins from a clean state.
                    recorder.bytesWritten = 0L;
                    recorder.paused = false;
                    recorder.audioRecord = record;
                    recorder.running = true;
                    // The filter state is reset under lock, so readers never see a
                    // half-cleared filter.
                    synchronized (recorder.lock) {
                        recorder.sampleIndex = 0L;
                        recorder.historyIndex = 0;
                        recorder.decimationCounter = 0;
                        float[] levels = recorder.history;
                        Arrays.fill(levels, 0, levels.length, 0.0F);
                    }
                    RandomAccessFile out = null;
                    try {
                        out = new RandomAccessFile(file, "rw");
                        // Truncates any existing file with the same name before the header space
                        // is written.
                        out.setLength(0L);
                        // reserve space for the 44-byte WAV header
                        out.write(new byte[44]);
                    } catch (IOException e) {
                        // A file that can't be written (e.g. storage full) is closed and the
                        // recorder reset, and the page is told.
                        if (out != null) out.close();
                        recorder.stopRecording(false);
                        record = null;
                        reason = "write";
                    }
                    if (record != null) {
                        // Capture begins only after the header space is reserved, so the writer
                        // thread appends samples after byte 44.
                        record.startRecording();
                        Thread thread = new Thread(new WavWriterTask(recorder, record, out));
                        thread.start();
                        recorder.thread = thread;
                        reason = null;
                    }
                }
            }
        }
        String reply;
        if (reason == null) {
            reply = "{\"ok\":true}";
        } else {
            reply = new JSONObject().put("ok", false).put("reason", reason).toString();
        }
        // The reply is sent on every path, so the page always receives an answer for this id.
        replyToJs(id, reply);
    }

    public final boolean exportProject(Uri target, JSONObject project) {
        // Mode "wt" truncates the target before writing. A null stream or any exception, including
        // one raised when the stream is closed, returns false.
        try (OutputStream out = Objects.requireNonNull(getContentResolver().openOutputStream(target, "wt"))) {
            // If the project has no "json" entry, "{}" is written in its place.
            String json = project.optString("json", "{}");
            CursorUtil.writeProject(json, project.optJSONArray("files"), out);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
