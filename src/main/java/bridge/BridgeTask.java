/*
 * Runs one bridge request off the main thread. The constructor used sets kind and decides what
 * target and args hold: an engine command string with its parsed arguments, a content path string
 * with project data, or a picked Uri with project data. run branches on kind, does the blocking
 * work through the activity (an engine call or a project export) and answers through replyToJs.
 * The exception is a failed save to a page-given path, which is passed to the main thread instead.
 * Checked exceptions are rethrown unchecked.
 */
package bridge;

import android.net.Uri;

import com.ixrivio.khbros.transcribe.Kt;
import com.ixrivio.khbros.transcribe.MainActivity;

import org.json.JSONObject;

import runtime.Checks;

public final class BridgeTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final int requestId;
    /**
     * Declared as Comparable because it holds a String for kinds 0 and 1 and a Uri for kind 2; run
     * casts it back to match.
     */
    public final Comparable target;
    public final JSONObject args;

    /** Runs an engine command and replies with its output. */
    public BridgeTask(String command, JSONObject jsonArgs, MainActivity mainActivity, int reqId) {
        this.kind = 0;
        this.target = command;
        this.args = jsonArgs;
        this.activity = mainActivity;
        this.requestId = reqId;
    }

    /** Saves the project to a content:// path given by the page; on failure hands over to the main thread. */
    public BridgeTask(String path, MainActivity mainActivity, JSONObject deps, int reqId) {
        this.kind = 1;
        this.target = path;
        this.activity = mainActivity;
        this.args = deps;
        this.requestId = reqId;
    }

    /** Saves the project to a picked document and replies with its path and name, or a write error. */
    public BridgeTask(MainActivity mainActivity, int reqId, Uri uri, JSONObject deps) {
        this.kind = 2;
        this.activity = mainActivity;
        this.requestId = reqId;
        this.target = uri;
        this.args = deps;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    String command = (String) this.target;
                    JSONObject jsonArgs = this.args;
                    MainActivity host = this.activity;
                    int reqId = this.requestId;
                    Checks.checkNotNullParameter(jsonArgs, "$args");
                    Checks.checkNotNullParameter(host, "this$0");
                    Kt kt = Kt.INSTANCE;
                    Checks.checkNotNull(command);
                    // The engine is given the raw args text as its command. jsonArgs is the same
                    // text parsed, and here it is used only to spot a play command.
                    String result = kt.call(command);
                    // After a play command, playing is set and the threads waiting on lock are
                    // woken. This is done while holding the monitor, as notifyAll requires, so a
                    // waiter cannot miss the change.
                    if (Checks.areEqual(jsonArgs.optString("cmd"), "play")) {
                        RecorderState recorderState = host.playerLoop;
                        synchronized (recorderState.lock) {
                            recorderState.playing = true;
                            recorderState.lock.notifyAll();
                        }
                    }
                    host.replyToJs(reqId, result);
                    return;
                }
                case 1: {
                    MainActivity host = this.activity;
                    Checks.checkNotNullParameter(host, "this$0");
                    JSONObject jsonArgs = this.args;
                    Checks.checkNotNullParameter(jsonArgs, "$args");
                    String path = (String) this.target;
                    Uri uri = Uri.parse(path);
                    Checks.checkNotNull(uri);
                    boolean written = host.exportProject(uri, jsonArgs);
                    int reqId = this.requestId;
                    if (written) {
                        String reply = new JSONObject().put("path", path).put("name", host.queryDisplayName(uri)).toString();
                        Checks.checkNotNullExpressionValue(reply, "toString(...)");
                        host.replyToJs(reqId, reply);
                        return;
                    }
                    // When the export fails, no reply is sent here. PageRequestTask mode 3 on the
                    // main thread takes over with the same request id and args.
                    host.mainHandler.post(new PageRequestTask(host, reqId, jsonArgs, 3));
                    return;
                }
                default: {
                    MainActivity host = this.activity;
                    Checks.checkNotNullParameter(host, "this$0");
                    JSONObject jsonArgs = this.args;
                    Checks.checkNotNullParameter(jsonArgs, "$a");
                    Uri uri = (Uri) this.target;
                    // On success the reply holds the uri string and its display name. On failure
                    // it is {"error":"write"}.
                    String reply = host.exportProject(uri, jsonArgs) ? new JSONObject().put("path", uri.toString()).put("name", host.queryDisplayName(uri)).toString() : "{\"error\":\"write\"}";
                    Checks.checkNotNull(reply);
                    host.replyToJs(this.requestId, reply);
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
