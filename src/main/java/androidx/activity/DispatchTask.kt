/*
 * Runs one of several deferred tasks chosen by kind, reading target, code and payload differently
 * for each kind. Kinds 0 to 2 deliver activity results: recording or delivering a result for a
 * request code, wrapping an IntentSender failure in a result intent, or handing a serializable
 * value to a holder's receiver. Kind 3 downloads each unfinished part of a manifest, retrying with
 * back-off and falling back to a mirror range, then starts verification or reports an error
 * through the downloader's event sink. Any other kind imports a project from a Uri and replies to
 * JavaScript under code. Each kind casts its target and payload, so a mismatched pairing throws
 * ClassCastException inside run.
 */
package androidx.activity

import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import bridge.DownloadManifest
import bridge.EngineDownloader
import com.ixrivio.khbros.transcribe.MainActivity
import result.ResultTag
import org.json.JSONObject
import result.ResultHolder
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL

class DispatchTask(val target: Any?, val code: Int, val payload: Any?, val kind: Int) : Runnable {
    /**
     * This form always runs the download task, with the generation in code and the manifest in payload.
     */
    constructor(downloader: EngineDownloader, manifest: DownloadManifest, generation: Int) : this(downloader, generation, manifest, 3)

    override fun run() {
        // kind selects which of the posted tasks this runnable performs
        when (kind) {
            0 -> {
                val registry = target as ResultRegistry
                payload as ResultTag
                // The delivered result is the constant true, and payload is only cast, so a
                // payload that is not a ResultTag throws before anything is recorded.
                val result = true
                // Without a callback the result is kept in parsedPendingResults; with one it is delivered
                // only if the key was still among launchedKeys.
                val key = registry.rcToKey[code]
                // A request code with no registered key is dropped without effect.
                if (key != null) {
                    val callback = registry.keyToCallback[key]?.callback
                    if (callback == null) {
                        registry.pendingResults.remove(key)
                        registry.parsedPendingResults[key] = result
                    } else if (registry.launchedKeys.remove(key)) {
                        callback.onResult(result)
                    }
                }
            }
            1 -> {
                val registry = target as ResultRegistry
                val exception = payload as IntentSender.SendIntentException
                // Result code 0 is Activity.RESULT_CANCELED, sent under the same request code with
                // the exception as an extra.
                val intent = Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception)
                registry.dispatchResult(code, 0, intent)
            }
            2 -> (target as ResultHolder).receiver.deliver(code, payload as Serializable)
            3 -> with(target as EngineDownloader) {
                val manifest = payload as DownloadManifest
                // Before each part, attempt, buffer and back-off slice, isAttemptCurrent is
                // checked against this generation and the manifest id; a false result ends the
                // task without any report.
                val generation = code
                var failure: String? = null
                for (index in manifest.urls.indices) {
                    if (!isAttemptCurrent(generation, manifest.manifestId)) return@with
                    // Parts already completed are skipped, which lets a rerun resume where the
                    // last one stopped.
                    if (isPartComplete(manifest, index)) continue
                    val partialFile = partFile(manifest, index)
                    val expectedSize = manifest.partLength(index)
                    // the part's own URL first, then the same byte range of the whole file if one is given
                    val candidates = arrayListOf<Pair<Any, Long>>((manifest.urls[index] as String) to 0L)
                    // The mirror is read at the part's offset in the whole file, e.g. partSize 4
                    // MiB and index 2 give offset 8 MiB.
                    manifest.fallbackUrl?.let { mirror -> candidates.add(mirror to manifest.partSize * index.toLong()) }
                    // Reset per part; this becomes the reported reason if every candidate runs
                    // out.
                    failure = "network"
                    candidateLoop@ for ((url, partOffset) in candidates) {
                        var previousFailure = failure
                        var attempt = 0
                        attemptLoop@ while (true) {
                            // After six failed tries the final else restores previousFailure and
                            // the candidate is abandoned.
                            if (attempt < 6) {
                                val attemptId = manifest.manifestId
                                if (!isAttemptCurrent(generation, attemptId)) { failure = "cancelled"; break@candidateLoop }
                                // A file longer than its part cannot be resumed, so it is
                                // discarded and fetched from zero.
                                if (partialFile.exists() && partialFile.length() > expectedSize) partialFile.delete()
                                if (!partialFile.exists() || partialFile.length() != expectedSize) {
                                    val existing = if (partialFile.exists()) partialFile.length() else 0L
                                    var connection: HttpURLConnection? = null
                                    // one of "ok", "network", "space", "http" or "cancelled"
                                    val outcome = try {
                                        run download@{
                                            val opened = (URL(url as String).openConnection() as HttpURLConnection).apply { connectTimeout = 20_000; readTimeout = 30_000; instanceFollowRedirects = true
                                                setRequestProperty("User-Agent", "ExampleApp-Android"); setRequestProperty("Accept-Encoding", "identity")
                                                // The end is inclusive, e.g. partOffset 0, existing
                                                // 1000 and expectedSize 5000 request
                                                // bytes=1000-4999.
                                                setRequestProperty("Range", "bytes=${partOffset + existing}-${partOffset + expectedSize - 1L}") }
                                            connection = opened
                                            val status = opened.responseCode
                                            val append: Boolean
                                            if (status == 206) {
                                                // a partial response has to resume exactly at the requested offset
                                                val value = opened.getHeaderField("Content-Range").orEmpty()
                                                // E.g. "bytes 1000-4999/5000" passes for that
                                                // request; a range starting elsewhere counts as
                                                // "http", and a missing header is accepted.
                                                if (value.isNotEmpty() && !value.startsWith("bytes ${partOffset + existing}-")) return@download "http"
                                                append = true
                                            } else if (status == 200 && partOffset == 0L) {
                                                append = false
                                            } else {
                                                // 416 means the range is unsatisfiable, so the
                                                // partial file is removed and the retry starts from
                                                // zero.
                                                if (status == 416) { partialFile.delete(); return@download "network" }
                                                // Other statuses below 500, except 408 and 429, are
                                                // final; 408, 429 and 5xx are retried.
                                                if (status != 408 && status != 429 && status < 500) return@download "http"
                                                return@download "network"
                                            }
                                            var cancelled = false
                                            opened.inputStream.use { input -> FileOutputStream(partialFile, append).use { output -> val buffer = ByteArray(256 * 1024); var written = if (append) existing else 0L
                                                // Writes are capped at expectedSize, so surplus
                                                // bytes are discarded; a cancel or early end of
                                                // stream leaves the partial file for resuming.
                                                while (written < expectedSize) { if (!isAttemptCurrent(generation, attemptId)) { cancelled = true; break }; val count = input.read(buffer); if (count < 0) break; val allowed = minOf(count.toLong(), expectedSize - written).toInt(); output.write(buffer, 0, allowed); written += allowed } } }
                                            // A short body gives "network", so the retry resumes
                                            // from the new length.
                                            if (cancelled) "cancelled" else if (partialFile.length() == expectedSize) "ok" else "network"
                                        }
                                    } catch (exception: IOException) { if (EngineDownloader.isOutOfSpace(exception)) "space" else "network"
                                    } catch (exception: Exception) { "network"
                                    } finally { connection?.disconnect() }
                                    // "http" does not count as an attempt; the completeness check
                                    // then fails and control moves to the next candidate.
                                    if (outcome == "http") {
                                        failure = "server"
                                    } else if (outcome == "space" || outcome == "cancelled") {
                                        failure = outcome; break@candidateLoop
                                    } else if (outcome != "ok") {
                                        attempt += 1
                                        // back off before retrying, checking for cancellation every 250 ms
                                        if (attempt < 6) { waiting[attemptId] = true; var delay = longArrayOf(2L, 4L, 8L, 15L, 30L)[attempt - 1] * 1000L
                                            val wait = run { while (delay > 0L) { if (!isAttemptCurrent(generation, attemptId)) return@run false; val chunk = minOf(delay, 250L); Thread.sleep(chunk); delay -= chunk }
                                                isAttemptCurrent(generation, attemptId) }
                                            waiting.remove(attemptId); if (!wait) { failure = "cancelled"; break@candidateLoop } }
                                        // Running out of attempts therefore leaves failure as
                                        // "network".
                                        previousFailure = "network"
                                        continue@attemptLoop
                                    } else failure = previousFailure
                                } else failure = previousFailure
                            } else failure = previousFailure
                            // Reached after success, an already complete file, exhausted attempts
                            // or an "http" outcome; only a full-length file is renamed, which
                            // clears the failure or sets "file".
                            if (partialFile.exists() && partialFile.length() == expectedSize) {
                                val completedFile = finalPartFile(manifest, index)
                                completedFile.delete()
                                failure = if (partialFile.renameTo(completedFile)) null else "file"
                                break@candidateLoop
                            }
                            // The part is still incomplete, so the next candidate is tried with
                            // failure carried into its previousFailure.
                            break@attemptLoop
                        }
                    }
                    // An incomplete part stops the manifest; later parts are not attempted.
                    if (failure != null) break
                }
                if (!isAttemptCurrent(generation, manifest.manifestId) || failure == "cancelled") return@with
                // Errors remove the pending task and report "space" through spaceErrorJson, others
                // as an error event whose reason is "network", "server" or "file".
                if (failure == null) startVerify(manifest)
                else { pendingTasks.remove(manifest.manifestId); eventSink(if (failure == "space") spaceErrorJson(manifest) else EngineDownloader.engineEvent(manifest.manifestId, "error").put("reason", failure)) }
            }
            else -> { val activity = target as MainActivity; val uri = payload as Uri; activity.replyToJs(code, activity.importProject(uri)?.toString() ?: JSONObject().put("error", "read").toString()) }
        }
    }
}
