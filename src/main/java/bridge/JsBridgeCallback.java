/*
 * Turns native results into JSON strings handed to MainActivity.evalJs, or answers a provider
 * lookup, depending on the kind fixed at construction. Export completion events are rewritten so
 * their path points to a reserved content Uri instead of a temporary file. Recording progress
 * arrives through the two-argument invoke, which builds a rec event from level and seconds.
 */
package bridge;

import android.net.Uri;

import com.ixrivio.khbros.transcribe.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import org.json.JSONObject;

import kotlin.Unit;
import defaults.Providers;
import functions.BinaryFunction;
import functions.EventSink;
import functions.Provider;
import runtime.Checks;
import runtime.Function;
import util.CursorUtil;

/**
 * 네이티브 → JS 콜백. kind로 분기한다.
 *   kind=0: export 완료 JSON이면 임시 파일을 예약된 Uri로 복사하고 path를 그 Uri로 바꿔 방출
 *   kind=1: JSONObject를 직렬화해 방출
 *   kind=2: 녹음 level/seconds를 rec 이벤트로 방출(2인자 호출)
 *   kind=3: 기본 공급자를 호출해 그 결과를 반환
 */
public final class JsBridgeCallback extends Function implements EventSink, BinaryFunction {
    /**
     * Read only by the one-argument invoke; the two-argument invoke ignores it.
     */
    public final int kind;

    public final Object target;

    /**
     * Kind 3 with Providers.DEFAULT sends the one-argument invoke to the default branch, which
     * returns that provider's value.
     */
    public JsBridgeCallback() {
        super(1);
        this.kind = 3;
        this.target = Providers.DEFAULT;
    }

    /**
     * Pairs with the two-argument invoke, which reads target as MainActivity to emit rec events.
     */
    public JsBridgeCallback(MainActivity mainActivity) {
        super(2);
        this.kind = 2;
        this.target = mainActivity;
    }

    /**
     * Kinds 0 and 1 make the one-argument invoke cast target to MainActivity.
     */
    public JsBridgeCallback(MainActivity mainActivity, int kind) {
        super(1);
        this.kind = kind;
        this.target = mainActivity;
    }

    @Override
    public Object invoke(Object obj) {
        // Any kind other than 0 and 1 falls to the default branch, which casts target to Provider.
        switch (this.kind) {
            case 0:
                String json = (String) obj;
                Checks.checkNotNullParameter(json, "json");
                MainActivity mainActivity = (MainActivity) this.target;

                try {
                    JSONObject event = new JSONObject(json);
                    // Any event other than an export in state done is emitted unchanged.
                    if (!Checks.areEqual(event.optString("event"), "export") || !Checks.areEqual(event.optString("state"), "done")) {
                        mainActivity.evalJs(json);
                        break;
                    }
                    String path = event.optString("path");
                    // remove consumes the reservation, so a repeated done event for the same path
                    // finds no Uri and is passed through as-is.
                    Uri uri = (Uri) mainActivity.pending.remove(path);
                    if (uri == null) {
                        mainActivity.evalJs(json);
                        break;
                    }
                    // When the resolver gives a null stream, nothing is copied, but the file is
                    // still deleted and the event still carries the Uri.
                    OutputStream openOutputStream = mainActivity.getContentResolver().openOutputStream(uri);
                    if (openOutputStream != null) {
                        OutputStream out = openOutputStream;
                        try {
                            FileInputStream fileInputStream = new FileInputStream(new File(path));
                            try {
                                // Each catch closes its stream with the pending throwable attached
                                // and rethrows, so the input closes before the output and any copy
                                // failure reaches the outer catch.
                                CursorUtil.copyTo(fileInputStream, out, 8192);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } catch (Throwable th2) {
                                    CursorUtil.closeFinally(fileInputStream, th);
                                    throw th2;
                                }
                            }
                            CursorUtil.closeFinally(fileInputStream, null);
                        } catch (Throwable th3) {
                            try {
                                throw th3;
                            } catch (Throwable th4) {
                                CursorUtil.closeFinally(out, th3);
                                throw th4;
                            }
                        }
                        CursorUtil.closeFinally(out, null);
                    }
                    // Reached only after the copy succeeded; any exception skips the delete.
                    new File(path).delete();
                    // Reparses the original text and replaces only path, e.g. path "x.wav" becomes
                    // the Uri string while other keys stay as they were.
                    String jsonObject = new JSONObject(json).put("path", uri.toString()).toString();
                    Checks.checkNotNullExpressionValue(jsonObject, "toString(...)");
                    mainActivity.evalJs(jsonObject);
                } catch (Exception unused) {
                    mainActivity.evalJs(json);
                }
                break;
            case 1:
                JSONObject o = (JSONObject) obj;
                Checks.checkNotNullParameter(o, "o");
                String serialized = o.toString();
                Checks.checkNotNullExpressionValue(serialized, "toString(...)");
                ((MainActivity) this.target).evalJs(serialized);
                break;
            default:
                // The argument is only null-checked, never used.
                Checks.checkNotNullParameter(obj, "it");
                return ((Provider) this.target).get();
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        try {
            // Both arguments must be Numbers; a WavWriterTask peak of 16384 arrives as level 0.5.
            double level = ((Number) obj).doubleValue();
            double seconds = ((Number) obj2).doubleValue();
            MainActivity mainActivity = (MainActivity) this.target;
            JSONObject event = MainActivity.eventJson("rec").put("level", level).put("seconds", seconds);

            String json = event.toString();
            Checks.checkNotNullExpressionValue(json, "toString(...)");
            mainActivity.evalJs(json);

            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException from put leave this method without being
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /** 검사 예외를 감싸지 않고 그대로 다시 던진다. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable passes; the return type only lets callers
        // write throw before the call.
        throw (T) thrown;
    }
}
