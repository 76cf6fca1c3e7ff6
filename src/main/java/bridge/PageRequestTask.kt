/*
 * Carries out requests from the web page for MainActivity and answers through activity.replyToJs
 * under the request id it was built with. The three constructors differ only in argument order,
 * and run picks the work by kind: save launchers, opening a folder or link, copying text, deleting
 * engine files, managing the stored API key, preparing or running a cloud transcription, or
 * cutting a WAV clip from the live ring buffer. Branches 0 through 3 only record the request in
 * activity fields and start a launcher, with no reply from here; every other branch replies before
 * it returns.
 */
package bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import com.ixrivio.khbros.transcribe.Kt
import com.ixrivio.khbros.transcribe.MainActivity
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

// Runs one request from the page on behalf of MainActivity; `kind` selects
// which request it is.
class PageRequestTask(
    activity: MainActivity,
    private val args: JSONObject,
    private val requestId: Int,
) : Runnable {
    private val activity: MainActivity = activity

    /**
     * The primary constructor leaves this at 5, the clipboard copy; the secondary constructors
     * overwrite it.
     */
    private var kind = 5

    /**
     * Both secondary constructors take the same four values in different orders and only add kind.
     */
    constructor(activity: MainActivity, requestId: Int, args: JSONObject, kind: Int) :
        this(activity, args, requestId) {
        this.kind = kind
    }

    constructor(args: JSONObject, activity: MainActivity, requestId: Int, kind: Int) :
        this(activity, args, requestId) {
        this.kind = kind
    }

    /**
     * Reads the upload options from args with defaults, stops with nokey or audio before any
     * network call when the key is empty or the file is missing or empty, and replies on every
     * path with the resulting JSON.
     */
    private fun transcribe() {
        val keys = activity.groqKeys()
        val audio = File(args.optString("path"))
        val name = JsBridge.optStringOrNull(args, "name") ?: "audio.wav"
        val mime = JsBridge.optStringOrNull(args, "mime") ?: "audio/wav"
        val model = JsBridge.optStringOrNull(args, "model") ?: "whisper-large-v3"
        val language = JsBridge.optStringOrNull(args, "language")
        val prompt = JsBridge.optStringOrNull(args, "prompt")
        var reply: JSONObject
        val key = keys.apiKey
        if (key.isEmpty()) reply = GroqKeyManager.errorJson("nokey")
        else if (!audio.exists() || audio.length() == 0L)
            reply = GroqKeyManager.errorJson("audio")
        else
            reply = transcribeAudio(keys, audio, key, name, mime, model, language, prompt)
        activity.replyToJs(requestId, reply.toString())
    }

    /**
     * Sends the form fields, the audio and the closing boundary as one fixed-length POST; a 200
     * verbose_json body is cut down to text, language, duration and per-segment timing and
     * confidence, and anything else becomes error JSON.
     */
    private fun transcribeAudio(
        keys: GroqKeyManager,
        audio: File,
        key: String,
        name: String,
        mime: String,
        model: String,
        language: String?,
        prompt: String?,
    ): JSONObject {
        val boundary = "----DemoRecorder" + System.nanoTime().toString(16)
        val head = StringBuilder()
        head.append(GroqKeyManager.formPart(boundary, "model", model))
        head.append(GroqKeyManager.formPart(boundary, "response_format", "verbose_json"))
        head.append(GroqKeyManager.formPart(boundary, "temperature", "0"))
        if (!language.isNullOrEmpty()) head.append(
            GroqKeyManager.formPart(
                boundary,
                "language",
                language
            )
        )
        if (!prompt.isNullOrEmpty()) head.append(
            GroqKeyManager.formPart(
                boundary,
                "prompt",
                prompt
            )
        )
        // The file part's header is the last piece of the head, so the raw audio bytes follow it
        // directly and lastBytes closes the form.
        head.append(
            "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: " + mime + "\r\n\r\n"
        )
        val firstBytes = head.toString().toByteArray(Charsets.UTF_8)
        val lastBytes = ("\r\n--" + boundary + "--\r\n").toByteArray(Charsets.UTF_8)
        var conn: HttpURLConnection? = null
        try {
            conn = URL(keys.baseUrl + "/audio/transcriptions").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.useCaches = false
            conn.connectTimeout = 15000
            conn.readTimeout = 180000
            conn.setRequestProperty("Authorization", "Bearer " + key)
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary)
            // Fixed-length mode streams without buffering the body and needs the exact byte count:
            // head plus file length plus trailer, so a file that changes size before the copy
            // makes the write fail.
            conn.setFixedLengthStreamingMode(firstBytes.size + audio.length() + lastBytes.size)
            conn.outputStream.use { out ->
                out.write(firstBytes)
                FileInputStream(audio).use { it.copyTo(out, 65536) }
                out.write(lastBytes)
            }
            val status = conn.responseCode
            if (status == 200) {
                val body = conn.inputStream.use { it.readBytes() }
                val j = JSONObject(String(body, Charsets.UTF_8))
                val segs = JSONArray()
                val src = j.optJSONArray("segments")
                if (src != null) for (i in 0 until src.length()) {
                    // Entries that are not objects are skipped, and missing fields default to zero
                    // or an empty string.
                    val s = src.optJSONObject(i) ?: continue
                    segs.put(
                        JSONObject()
                            .put("start", s.optDouble("start", 0.0))
                            .put("end", s.optDouble("end", 0.0))
                            .put("text", s.optString("text", ""))
                            .put("no_speech_prob", s.optDouble("no_speech_prob", 0.0))
                            .put("avg_logprob", s.optDouble("avg_logprob", 0.0))
                    )
                }
                return JSONObject().put("ok", true).put("language", j.optString("language", ""))
                    .put("duration", j.optDouble("duration", 0.0))
                    .put("text", j.optString("text", "")).put("segments", segs)
            }
            // Retry-After is kept only when it parses as a number of seconds; a date form or a
            // missing header leaves 0.
            var retryAfter = 0.0
            val ra = conn.getHeaderField("retry-after")
            if (ra != null) ra.trim().toDoubleOrNull()?.let { retryAfter = it }
            // Drain the error body; a failure here does not change the reported error.
            try {
                conn.errorStream?.use { it.readBytes() }
            } catch (e: Exception) {
            }
            // Example: 401 gives key, 413 toolarge, 503 server and 400 bad; the status and
            // retryAfter go along with the code.
            val code = when (status) {
                401 -> "key"; 403 -> "denied"; 413 -> "toolarge"; 429 -> "limit"
                else -> if (status >= 500) "server" else "bad"
            }
            return GroqKeyManager.errorJson(code)
                .put("status", status)
                .put("retryAfter", retryAfter)
        } catch (e: SocketTimeoutException) {
            // This catch must stay above IOException, whose subclass it is, or every timeout would
            // be reported as offline.
            return GroqKeyManager.errorJson("timeout")
        } catch (e: IOException) {
            return GroqKeyManager.errorJson("offline")
        } catch (e: Exception) {
            // Anything else, such as a 200 body that is not valid JSON, is reported as a server
            // error.
            return GroqKeyManager.errorJson("server")
        } finally {
            conn?.disconnect()
        }
    }

    override fun run() {
        when (kind) {
            0 -> {
                // The request id and arguments are left in the activity before the launcher
                // starts; this branch sends no reply itself.
                activity.pendingPick = Pair("projectSave", requestId); activity.pickJson = args
                activity.saveProjectLauncher.launch(args.optString("name", "Project.kbtr")); return }
            1 -> {
                // The cache name includes the current time, so two saves with the same name get
                // separate files; the path is kept with the request id.
                val part = File(activity.cacheDir, "save-" + System.currentTimeMillis() + "-" + args.optString("name", "Recording.mp3"))
                activity.pendingSave = Pair(requestId, part.absolutePath)
                activity.saveAudioLauncher.launch(args.optString("name", "Recording.mp3")); return }
            2 -> { activity.saveId = requestId; activity.saveJson = args
                activity.saveFileLauncher.launch(args.optString("name", "Transcript.txt")); return }
            3 -> { activity.pendingPick = Pair("projectSave", requestId); activity.pickJson = args
                activity.saveProjectLauncher.launch(args.optString("name", "Project.kbtr")); return }
            4 -> { val path = args.optString("path"); val uri = args.optString("uri"); val dir = args.optBoolean("folder")
                // Asking for the folder opens a fixed directory on the primary volume, under
                // Recordings on Android 12 and later and under Music before; otherwise
                // openLocation works from the given path or uri.
                val ok = if (dir) activity.openFolder("primary:" + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "Recordings/KBros Transcribe"
                else "Music/KBros Transcribe") else openLocation(activity, path, uri)
                val res = JSONObject().put("ok", ok).toString(); activity.replyToJs(requestId, res); return }
            5 -> {
                val cm = activity.getSystemService("clipboard") as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("Demo Recorder", args.optString("text")))
                activity.replyToJs(requestId, "{\"ok\":true}"); return }
            6 -> { val what = args.optString("what")
                // Stop the native engine before its files go away.
                Kt.INSTANCE.call(JSONObject().put("cmd", "release")
                    .put("what", if (what == "translate") "translate" else "speech").toString())
                // The release above is sent even when the deletion below is refused.
                val reg = activity.downloader
                val res = JSONObject().put("ok", when (what) {
                    "speech", "translate" -> {
                        // Deletion needs a known manifest that is not busy; it covers the engine
                        // file in both engine directories, the previous version's file when named,
                        // and each part in partial and completed form.
                        val engine = reg.engines[what] as DownloadManifest?
                        if (engine != null && !reg.isBusy(what)) {
                            val files = arrayListOf(
                                File(reg.engineDir, engine.title),
                                File(reg.internalEngineDir, engine.title)
                            )
                            val tag = engine.previousTitle
                            if (tag != null) {
                                files.add(File(reg.engineDir, tag))
                                files.add(File(reg.internalEngineDir, tag))
                            }
                            for (i in 0 until engine.urls.size) {
                                files.add(reg.partFile(engine, i))
                                files.add(reg.finalPartFile(engine, i))
                            }
                            EngineDownloader.deleteFiles(files)
                        }
                        else false
                    }
                    "previous" -> {
                        // previous removes only the older file named by the speech manifest, from
                        // both directories.
                        val src = reg.engines["speech"] as DownloadManifest?; val tag = src?.previousTitle
                        if (src == null || tag == null) false
                        else EngineDownloader.deleteFiles(listOf(File(reg.engineDir, tag), File(reg.internalEngineDir, tag)))
                    }
                    else -> false
                }).toString(); activity.replyToJs(requestId, res); return }
            7 -> { val action = args.optString("action")
                val res: JSONObject = when (action) {
                    "set" -> {
                        val raw = args.optString("key")
                        // Every whitespace character is removed, so a key pasted with spaces or
                        // line breaks is stored without them; an all-whitespace key reports empty
                        // without a test.
                        val clean = Pattern.compile("\\s").matcher(raw).replaceAll("")
                        if (clean.isEmpty()) activity.groqKeys().status().put("test", "empty")
                        else {
                            // The test result is put in the reply whether or not the key was
                            // saved.
                            val test = activity.groqKeys().validateKey(clean)
                            // A key the server rejects is not saved.
                            if (test != "key" && test != "denied") activity.groqKeys().prefs.edit().putString("groq", clean).apply()
                            activity.groqKeys().status().put("test", test)
                        }
                    }
                    "test" -> activity.groqKeys().status().put("test", if (activity.groqKeys().apiKey.isEmpty()) "nokey" else activity.groqKeys().validateKey(activity.groqKeys().apiKey))
                    "clear" -> { activity.groqKeys().prefs.edit().remove("groq").apply(); activity.groqKeys().status() }
                    else -> activity.groqKeys().status() }
                activity.replyToJs(requestId, res.toString()); return }
            8 -> {
                // The scratch directory is created if needed and its files are deleted before each
                // request, so chunks from an earlier request do not remain.
                val scratch = activity.cloudDirProvider.value as File
                scratch.mkdirs(); scratch.listFiles()?.forEach { it.delete() }
                val clip = args.optDouble("clip", 0.0)
                // A positive clip asks for the first clip seconds, with maxSec at least 5: clip 2
                // gives maxSec 5, clip 30 gives 30.
                val res = if (clip > 0.0) {
                    activity.cloudTranscribe(JSONObject().put("from", 0).put("to", clip)
                        .put("maxSec", maxOf(clip, 5.0)))
                } else {
                    val parts = args.optJSONArray("parts")
                    if (parts != null && parts.length() == 1) {
                        val part = parts.optJSONObject(0)
                        val f = File(part?.optString("path", "") ?: "")
                        // The type is looked up by lowercase extension; a name without a dot gives
                        // an empty extension.
                        val ext = f.name.substringAfterLast('.', "").lowercase()
                        val mime = activity.mimeByExtension[ext] as String?
                        // A single part of a known type under the upload limit is sent as is.
                        if (mime != null && f.isFile && f.length() in 1L..25165824L) {
                            // opus and oga files are named with an ogg extension, so audio.opus is
                            // sent as audio.ogg; the size range excludes empty files.
                            val name = "audio." + (if (ext == "opus" || ext == "oga") "ogg" else ext)
                            val direct = JSONObject().put("ok", true).put("direct", true)
                                .put("chunks", JSONArray().put(JSONObject()
                                    .put("path", f.absolutePath).put("offset", 0)
                                    .put("name", name).put("mime", mime)))
                            activity.replyToJs(requestId, direct.toString()); return
                        }
                    }
                    // Every other case, including several parts, an unknown type or a file out of
                    // range, goes through cloudTranscribe with maxSec 600.
                    activity.cloudTranscribe(JSONObject().put("maxSec", 600))
                }
                activity.replyToJs(requestId, res.toString()); return }
            9 -> { transcribe(); return }
            10 -> {
                // Clip files rotate through three names, clip-0 to clip-2, so a new clip
                // overwrites the one from three requests before.
                val out = File(activity.cacheDir, "live/clip-" + (activity.sampleOffset++ % 3) + ".wav")
                val session = activity.session
                val from = args.optDouble("from", 0.0)
                // Copy the ring buffer from the requested time up to the newest sample.
                val clip: Triple<ShortArray, Long, Long>? = synchronized(session.lock) {
                    val end = session.sampleIndex
                    // Start is the later of the requested time at 16000 samples per second and the
                    // oldest sample the ring still holds. Example: ring size 160000, end 200000
                    // and from 1.0 give max(16000, 40000), so start 40000 and count 160000.
                    val start = maxOf((from * 16000).toLong(), maxOf(end - session.ringBuffer.size, 0L))
                    val count = end - start
                    // Fewer than 1600 samples, a tenth of a second, gives null and the reply ok
                    // false; so does a from past the newest sample.
                    if (count < 1600L) null
                    else {
                        val n = count.toInt()
                        val samples = ShortArray(n)
                        for (i in 0 until n) {
                            val ring = session.ringBuffer
                            // Absolute sample numbers map to ring slots by modulo, so the copy
                            // wraps from the end of the ring back to its start.
                            samples[i] = ring[((i + start) % ring.size).toInt()]
                        }
                        Triple(samples, start, end)
                    }
                }
                val res = if (clip != null) {
                    val samples = clip.first
                    val dataSize = samples.size * 2
                    // 16 kHz mono 16-bit PCM WAV
                    val bs = ByteArray(dataSize + 44)
                    "RIFF".toByteArray(Charsets.UTF_8).copyInto(bs, 0)
                    // The RIFF size counts everything after its own eight bytes: the 36 remaining
                    // header bytes plus the data.
                    AudioRecorder.writeLe(bs, 4, dataSize + 36, 4)
                    "WAVEfmt ".toByteArray(Charsets.UTF_8).copyInto(bs, 8)
                    AudioRecorder.writeLe(bs, 16, 16, 4)
                    AudioRecorder.writeLe(bs, 20, 1, 2)
                    AudioRecorder.writeLe(bs, 22, 1, 2)
                    AudioRecorder.writeLe(bs, 24, 16000, 4)
                    // Byte rate is 16000 samples times 2 bytes per mono sample, and the block
                    // align on the next line is those 2 bytes.
                    AudioRecorder.writeLe(bs, 28, 32000, 4)
                    AudioRecorder.writeLe(bs, 32, 2, 2)
                    AudioRecorder.writeLe(bs, 34, 16, 2)
                    "data".toByteArray(Charsets.UTF_8).copyInto(bs, 36)
                    AudioRecorder.writeLe(bs, 40, dataSize, 4)
                    for (i in samples.indices) {
                        val s = samples[i].toInt()
                        bs[i * 2 + 44] = (s and 0xff).toByte()
                        bs[i * 2 + 45] = ((s shr 8) and 0xff).toByte()
                    }
                    out.parentFile?.mkdirs()
                    out.writeBytes(bs)
                    // from and to are the copied range in seconds, which may start later than
                    // requested.
                    JSONObject().put("ok", true).put("path", out.absolutePath)
                        .put("from", clip.second / 16000.0).put("to", clip.third / 16000.0)
                } else null
                activity.replyToJs(requestId, (res ?: JSONObject().put("ok", false)).toString()); return }
            else -> { val url = args.optString("url"); var ok = false
                // Only https links are opened, as browsable views; a missing handler or any other
                // failure leaves ok false.
                if (url.startsWith("https://")) try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)); ok = true } catch (e: Exception) {}
                val res = JSONObject().put("ok", ok).toString(); activity.replyToJs(requestId, res); return }
        }
    }

    /**
     * Turns a content uri, or failing that a content path, into a place to show: for
     * external-storage documents the containing folder and then the volume root, for media the
     * fixed recordings folder, for an authority containing downloads the downloads view, and last
     * the uri itself. Anything that is not a content uri returns false.
     */
    private fun openLocation(activity: MainActivity, path: String, uri: String): Boolean {
        var parsed: Uri? = null
        if (uri.startsWith("content://")) {
            parsed = Uri.parse(uri)
        } else {
            if (path.startsWith("content://")) parsed = Uri.parse(path)
        }
        val open = parsed ?: return false

        val authority = open.getAuthority() ?: ""
        if (authority == "com.android.externalstorage.documents") {
            var docId = ""
            try {
                // getDocumentId throws for a uri that is not a document, leaving docId empty so
                // both folder steps are skipped.
                docId = DocumentsContract.getDocumentId(open)
            } catch (e: Exception) {
            }
            if (docId.contains("/")) {
                // Example: primary:Music/a.mp3 gives the parent primary:Music.
                val i = docId.lastIndexOf('/')
                val parent = if (i == -1) docId else docId.substring(0, i)
                if (activity.openFolder(parent)) return true
            }
            if (docId.contains(":")) {
                val colon = docId.indexOf(':')
                // Example: primary:a.mp3 has no slash and gives the volume root primary:.
                val vol = if (colon == -1) docId else docId.substring(0, colon)
                if (activity.openFolder("$vol:")) return true
            }
        }
        if (authority == "media" && activity.openFolder(
                "primary:" + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    "Recordings/KBros Transcribe" else "Music/KBros Transcribe"
            )
        ) {
            return true
        }
        if (authority.contains("downloads")) {
            try {
                activity.startActivity(Intent("android.intent.action.VIEW_DOWNLOADS"))
                return true
            } catch (e: Exception) {
            }
        }
        // The final fallback grants the viewer read access to the uri; false comes back only when
        // no activity could be started.
        return try {
            activity.startActivity(
                Intent("android.intent.action.VIEW", open)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            true
        } catch (e: Exception) {
            false
        }
    }
}
