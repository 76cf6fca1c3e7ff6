package bridge;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Iterator;

import runtime.Checks;
import webview.assets.PathHandler;
import webview.assets.PathRule;
import webview.assets.WebViewAssetLoader;

/**
 * WebViewClient that hands each http(s) request to the handler of the first path rule
 * matching its authority and path prefix (plain http only where the rule allows it),
 * with the matched prefix stripped from the path. Requests no handler answers return
 * null and load normally. All URL navigations are blocked.
 */
public final class AssetWebViewClient extends WebViewClient {

    public final WebViewAssetLoader routes;

    public AssetWebViewClient(WebViewAssetLoader assetRouter) {
        this.routes = assetRouter;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Checks.checkNotNullParameter(view, "view");
        Checks.checkNotNullParameter(request, "request");

        Uri requestUri = request.getUrl();
        // Rules are tried in list order. A handler that returns null lets later rules try the same
        // request.
        Iterator<PathRule> iterator = routes.rules.iterator();
        while (iterator.hasNext()) {
            PathRule pathRule = iterator.next();

            PathHandler handler = null;
            // Plain http only matches rules with httpEnabled. Schemes other than http and https
            // never match.
            if (!requestUri.getScheme().equals("http") || pathRule.httpEnabled)
                if ((requestUri.getScheme().equals("http") || requestUri.getScheme().equals("https")) && requestUri.getAuthority().equals(pathRule.domain))
                    if (requestUri.getPath().startsWith(pathRule.path))
                        handler = pathRule.handler;
            if (handler == null)
                continue;

            // The matched prefix is removed from the path. For example, prefix "/assets" and path
            // "/assets/app.js" give "/app.js".
            WebResourceResponse response = handler.handle(requestUri.getPath().replaceFirst(pathRule.path, ""));
            if (response != null)
                return response;
        }
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Checks.checkNotNullParameter(view, "view");
        Checks.checkNotNullParameter(request, "request");

        // Returning true cancels every navigation, including link clicks inside the page.
        return true;
    }
}
