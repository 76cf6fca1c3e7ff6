package bridge

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import com.ixrivio.khbros.transcribe.MainActivity
import org.json.JSONObject

/**
 * Runs one of the page's async actions on the activity, chosen by [action];
 * replies go back to the page under the request [id]. Action 0 is the boot
 * handshake: it marks the bridge live and drains any URIs that arrived before it.
 */
class ActionRunnable(
    private val activity: MainActivity,
    private val id: Int,
    private val action: Int,
) : Runnable {
    override fun run() {
        when (action) {
            // ready is set first. Queued URIs are then replayed as events in arrival order, and
            // the queue is cleared.
            0 -> {
                activity.ready = true
                val q = activity.pendingUris
                for (u in q) {
                    activity.web.evaluateJavascript(
                        "KTB.event(${MainActivity.escapeJs(u as String)})", null)
                }
                q.clear()
                // Reply before re-dispatching a queued start intent.
                activity.replyToJs(id, """{"ok":true}""")
                val pi = activity.pendingIntent
                if (pi != null) {
                    // Cleared before handleIntent so the same intent is not handled twice if this
                    // action runs again.
                    activity.pendingIntent = null
                    activity.handleIntent(pi)
                }
                return
            }
            1 -> {
                // No reply is sent here; the id is kept in pendingPick for the picker result.
                // The octet-stream type lets files without a precise audio MIME type be picked.
                activity.pendingPick = Pair("addFiles", id)
                activity.pickLauncher.launch(arrayOf(
                    "audio/*", "video/*", "application/ogg", "application/octet-stream"))
                return
            }
            2 -> {
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                    activity.startRecording(id)
                } else {
                    // Without the permission, the id is kept in pickId and no reply is sent
                    // from this branch.
                    activity.pickId = id
                    activity.browseLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
                return
            }
            3 -> {
                val file = activity.session.stopRecording(true)
                // A null recording replies "{}" rather than an error.
                val j = if (file == null) "{}" else {
                    val act = activity.session.ctx
                    // Also publish a copy of the WAV to shared storage.
                    var publicUri: android.net.Uri? = null
                    // RELATIVE_PATH needs API 29 (Q) or later. Below that, only the private file
                    // is reported and uri is null.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        // API 31+ uses the Recordings directory, and earlier versions fall back to
                        // Music.
                        val folder = (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                            android.os.Environment.DIRECTORY_RECORDINGS
                        else android.os.Environment.DIRECTORY_MUSIC) + "/KBros Transcribe"
                        val values = android.content.ContentValues().apply {
                            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "audio/wav")
                            put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, folder)
                        }
                        // Publishing failures are swallowed. The reply still carries path and
                        // name, with uri left as JSON null.
                        try {
                            val u = act.contentResolver.insert(
                                android.provider.MediaStore.Audio.Media.getContentUri("external_primary"), values)
                            if (u != null) {
                                val out = act.contentResolver.openOutputStream(u)
                                if (out != null) out.use { o -> java.io.FileInputStream(file).use { ins ->
                                    ins.copyTo(o, 8192) } }
                                publicUri = u
                            }
                        } catch (_: Exception) { }
                    }
                    org.json.JSONObject()
                        .put("path", file.absolutePath)
                        .put("name", file.name)
                        .put("uri", publicUri?.toString() ?: org.json.JSONObject.NULL)
                        .toString()
                }
                activity.replyToJs(id, j)
                return
            }
            4 -> {
                activity.pendingPick = Pair("projectOpen", id)
                activity.openLauncher.launch(arrayOf(
                    "application/octet-stream", "application/zip", "*/*"))
                return
            }
            else -> {
                // An empty clip or any clipboard failure replies with text "".
                var text = ""
                try {
                    val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = cm.primaryClip
                    if (clip != null && clip.itemCount > 0) {
                        text = clip.getItemAt(0)?.coerceToText(activity)?.toString() ?: ""
                    }
                } catch (_: Exception) {}
                activity.replyToJs(id, JSONObject().put("text", text).toString())
                return
            }
        }
    }
}
