/*
 * Routes the results of the activity's pickers and its permission request back to the page. Before
 * launching, the activity parks the request in its own fields (pendingPick, pendingSave, pickJson,
 * pickId, saveId, saveJson). onResult casts the result for this instance's kind, reads the parked
 * request and clears it, then either replies at once through replyToJs or starts a thread for the
 * slower work. Any checked exception that no branch catches is rethrown unchecked through
 * sneakyThrow.
 */
package bridge;

import android.net.Uri;
import android.util.Base64;

import androidx.activity.DispatchTask;
import androidx.activity.result.ActivityResultCallback;

import com.ixrivio.khbros.transcribe.MainActivity;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.text.Charsets;
import runtime.Checks;
import util.CursorUtil;

/**
 * Picker and permission results for the activity. {@code kind} selects the request:
 *
 *   0  List<Uri>  files picked for "addFiles"
 *   1  Uri        document picked for "projectOpen"
 *   2  Uri        document picked for "projectSave"
 *   3  Boolean    record permission granted or denied
 *   4  Uri        document picked for a pending path
 *   5  Uri        document created for a text or base64 export
 *
 * Every handled request is answered through replyToJs; "{}" marks a cancelled or failed one.
 */
public final class ActivityResultHandler implements ActivityResultCallback {

    /**
     * Fixed at construction; it picks which branch of onResult handles every result this instance
     * receives, and so how the Object result is cast.
     */
    public final int kind;
    public final MainActivity activity;

    public ActivityResultHandler(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    /**
     * Called by the activity result API; all handling is in onResult.
     */
    @Override
    public final void onActivityResult(Object obj) {
        onResult(obj);
    }

    public final void onResult(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    List list = (List) obj;
                    MainActivity host = this.activity;
                    Checks.checkNotNullParameter(host, "this$0");
                    Checks.checkNotNullParameter(list, "uris");
                    // The pick was parked as a pair of op name and request id. With no pair
                    // parked, the result is dropped and no reply is sent.
                    Pair pendingRequest = host.pendingPick;
                    if (pendingRequest != null) {
                        String op = (String) pendingRequest.getFirst();
                        int requestId = ((Number) pendingRequest.getSecond()).intValue();
                        // Cleared before any dispatch, so a second result cannot answer the same
                        // request again.
                        host.pendingPick = null;
                        // If the parked op is anything other than addFiles, the request is
                        // consumed and no reply is sent, not even "{}".
                        if (Checks.areEqual(op, "addFiles")) {
                            // The picked URI list and the request id go to AudioLoadTask on a new
                            // thread, so the result callback returns at once.
                            new Thread(new AudioLoadTask(list, host, requestId, 0)).start();
                            return;
                        }
                        return;
                    }
                    return;
                }
                case 1: {
                    Uri uri = (Uri) obj;
                    MainActivity host = this.activity;
                    Checks.checkNotNullParameter(host, "this$0");
                    Pair pendingRequest = host.pendingPick;
                    if (pendingRequest != null) {
                        String op = (String) pendingRequest.getFirst();
                        int requestId = ((Number) pendingRequest.getSecond()).intValue();
                        host.pendingPick = null;
                        // A null uri (no document chosen) and a parked op that does not match both
                        // get the empty reply.
                        if (!Checks.areEqual(op, "projectOpen") || uri == null) {
                            host.replyToJs(requestId, "{}");
                            return;
                        } else {
                            // The chosen document and the request id are handed to a DispatchTask
                            // started on its own thread.
                            new Thread(new DispatchTask(host, requestId, uri, 4)).start();
                            return;
                        }
                    }
                    return;
                }
                case 2: {
                    Uri uri = (Uri) obj;
                    MainActivity host = this.activity;
                    Checks.checkNotNullParameter(host, "this$0");
                    Pair pendingRequest = host.pendingPick;
                    if (pendingRequest != null) {
                        String op = (String) pendingRequest.getFirst();
                        int requestId = ((Number) pendingRequest.getSecond()).intValue();
                        host.pendingPick = null;
                        // pickJson carries the project data parked with the save request. A
                        // missing object falls back to an empty one, and the field is cleared even
                        // when the request is refused, so stale data cannot reach a later save.
                        JSONObject project = host.pickJson;
                        if (project == null) {
                            project = new JSONObject();
                        }
                        host.pickJson = null;
                        if (!Checks.areEqual(op, "projectSave") || uri == null) {
                            host.replyToJs(requestId, "{}");
                            return;
                        } else {
                            try {
                                // Flag 3 combines the read (1) and write (2) grant flags, so
                                // access to the document is kept across restarts. If persisting
                                // fails, the error is ignored and the save still goes ahead.
                                host.getContentResolver().takePersistableUriPermission(uri, 3);
                            } catch (Exception ignored) {
                            }
                            // The write itself runs in BridgeTask kind 2, which replies with the
                            // path and name or with a write error.
                            new Thread(new BridgeTask(host, requestId, uri, project)).start();
                            return;
                        }
                    } else {
                        return;
                    }
                }
                case 3: {
                    // pickId is the request id stored when the permission was requested. A denial
                    // answers it here, and a grant passes the same id on to startRecording.
                    boolean granted = ((Boolean) obj).booleanValue();
                    MainActivity host = this.activity;
                    Checks.checkNotNullParameter(host, "this$0");
                    if (!granted) {
                        int requestId = host.pickId;
                        String reply = new JSONObject().put("ok", false).put("reason", "denied").toString();
                        Checks.checkNotNullExpressionValue(reply, "toString(...)");
                        host.replyToJs(requestId, reply);
                        return;
                    }
                    host.startRecording(host.pickId);
                    return;
                }
                case 4: {
                    Uri uri = (Uri) obj;
                    MainActivity host = this.activity;
                    Checks.checkNotNullParameter(host, "this$0");
                    // pendingSave holds (request id, path), the reverse order of pendingPick.
                    Pair pendingPart = host.pendingSave;
                    if (pendingPart != null) {
                        int requestId = ((Number) pendingPart.getFirst()).intValue();
                        String path = (String) pendingPart.getSecond();
                        host.pendingSave = null;
                        if (uri == null) {
                            host.replyToJs(requestId, "{}");
                            return;
                        }
                        // Stores the chosen uri under the page's path in the activity's pending
                        // map before replying with that same path.
                        host.pending.put(path, uri);
                        String reply = new JSONObject().put("path", path).toString();
                        Checks.checkNotNullExpressionValue(reply, "toString(...)");
                        host.replyToJs(requestId, reply);
                        return;
                    }
                    return;
                }
                default: {
                    Uri uri = (Uri) obj;
                    MainActivity host = this.activity;
                    Checks.checkNotNullParameter(host, "this$0");
                    // The export is keyed by saveJson, not by a pick pair. With nothing parked,
                    // the result is dropped with no reply. saveId is read before that check.
                    int requestId = host.saveId;
                    JSONObject export = host.saveJson;
                    if (export != null) {
                        host.saveJson = null;
                        if (uri == null) {
                            host.replyToJs(requestId, "{}");
                            return;
                        }
                        try {
                            byte[] content;
                            // A payload with a base64 field is written as its decoded bytes.
                            // Otherwise optString gives the text, or "" when the field is absent,
                            // and it is encoded as UTF-8 behind the three bytes in bom.
                            if (export.has("base64")) {
                                content = Base64.decode(export.getString("base64"), Base64.DEFAULT);
                            } else {
                                // UTF-8 byte order mark ahead of the text
                                byte[] bom = {-17, -69, -65};
                                String text = export.optString("text");
                                Checks.checkNotNullExpressionValue(text, "optString(...)");
                                byte[] bytes = text.getBytes(Charsets.UTF_8);
                                Checks.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                int length = bytes.length;
                                // copyOf grows the three-byte array to length + 3, and arraycopy
                                // places the text from index 3. For example, a 5-byte text gives 8
                                // bytes: bom at 0–2 and the text at 3–7.
                                byte[] copyOf = Arrays.copyOf(bom, length + 3);
                                System.arraycopy(bytes, 0, copyOf, 3, length);
                                Checks.checkNotNull(copyOf);
                                content = copyOf;
                            }
                            // openOutputStream can return null. Then nothing is written, but the
                            // reply below still reports the path and name.
                            OutputStream outputStream = host.getContentResolver().openOutputStream(uri);
                            if (outputStream != null) {
                                // closeFinally runs on both paths, with the write error on the
                                // failing one. That error is then rethrown into the outer catch,
                                // which answers "{}".
                                try {
                                    outputStream.write(content);
                                } catch (Throwable failure) {
                                    CursorUtil.closeFinally(outputStream, failure);
                                    throw failure;
                                }
                                CursorUtil.closeFinally(outputStream, (Throwable) null);
                            }
                            // The reply holds the uri as a string and the display name the
                            // activity looks up for it.
                            String reply = new JSONObject().put("path", uri.toString()).put("name", host.queryDisplayName(uri)).toString();
                            Checks.checkNotNullExpressionValue(reply, "toString(...)");
                            host.replyToJs(requestId, reply);
                            return;
                        } catch (Exception ignored) {
                            host.replyToJs(requestId, "{}");
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions from the JSON and stream calls leave a method that does not
            // declare them.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
