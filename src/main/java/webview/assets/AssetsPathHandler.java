/*
 * Serves WebView requests from the app's bundled assets. handle maps a path to an asset, opens it
 * for streaming, unzips .svgz files and returns the stream with a MIME type guessed from the path.
 */
package webview.assets;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

public final class AssetsPathHandler implements PathHandler {

    public final Context context;

    public AssetsPathHandler(Context context) {
        this.context = context;
    }

    /**
     * One leading slash is stripped, so "/index.html" opens asset "index.html"; a lone "/" is
     * kept.
     */
    @Override
    public WebResourceResponse handle(String path) {
        try {
            String assetPath;
            if (path.length() > 1 && path.charAt(0) == '/') {
                assetPath = path.substring(1);
            } else {
                assetPath = path;
            }

            AssetManager assets = context.getAssets();
            InputStream inputStream = assets.open(assetPath, AssetManager.ACCESS_STREAMING);
            if (assetPath.endsWith(".svgz")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            // The type is guessed from the name alone and may be null for unknown extensions.
            String mimeType = URLConnection.guessContentTypeFromName(path);
            return new WebResourceResponse(mimeType, null, inputStream);
        } catch (IOException e) {
            Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e);
            // A missing or unreadable asset is logged and answered with a response whose type,
            // encoding and stream are all null, rather than with an exception.
            return new WebResourceResponse(null, null, null);
        }
    }
}
