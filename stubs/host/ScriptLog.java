/*
 * Host stand-in (part of stubs/host): Robolectric's WebView runs no script, so this shadow keeps
 * every script the activity evaluates, in order, for the host and the tests to read.
 */
package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {
    public static final BlockingQueue<String> SCRIPTS = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
