package bridge;

import android.webkit.WebResourceResponse;

import com.ixrivio.khbros.transcribe.MainActivity;

import java.io.File;
import java.io.FileInputStream;

import runtime.Checks;
import webview.assets.PathHandler;

/**
 * Serves the activity's storage file to the WebView as an octet-stream for any requested path,
 * or nothing while no file is set.
 */
public final class ResourceInterceptor implements PathHandler {

    public final MainActivity activity;

    public ResourceInterceptor(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final WebResourceResponse handle(String path) {
        try {
            MainActivity host = this.activity;
            Checks.checkNotNullParameter(host, "this$0");
            Checks.checkNotNullParameter(path, "<anonymous parameter 0>");
            File file = host.saveFile;
            if (file != null) {
                return new WebResourceResponse("application/octet-stream", (String) null, new FileInputStream(file));
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
