/*
 * Hands each URI in list order to MainActivity.importUri and keeps the JSON objects it returns. It
 * then sends all of them together as the files array of a single "import" event through evalJs. A
 * JSONException while building the event is rethrown as an IllegalStateException.
 */
package importer;

import android.net.Uri;

import com.ixrivio.khbros.transcribe.MainActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Copies audio shared with or opened in the app into the notes and tells the page in one event. */
public final class ImportTask implements Runnable {
    public final List uris;
    public final MainActivity activity;
    public final int kind;

    public ImportTask(List uris, MainActivity activity, int kind) {
        this.uris = uris;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        JSONArray files = new JSONArray();
        for (Object uri : uris) {
            JSONObject file = activity.importUri((Uri) uri);
            // A null result drops only that URI. The event is still sent, with an empty array if
            // no import succeeded.
            if (file != null) {
                files.put(file);
            }
        }
        try {
            activity.evalJs(MainActivity.eventJson("import").put("files", files).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
