/*
 * Contract that turns a request path into a WebView resource response.
 */
package webview.assets;

import android.webkit.WebResourceResponse;

public interface PathHandler {
    public WebResourceResponse handle(String path);
}
