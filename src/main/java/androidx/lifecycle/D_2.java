package androidx.lifecycle;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import webview.assets.PathHandler;
import webview.assets.PathRule;

/** Holds one value in {@code a}: the asset loader's path rules, or an asset handler's Context. */
public final class D_2 {
    public final Object a;

    public D_2(Object a) {
        this.a = a;
    }

    /** The MIME type of a path, from its extension. */
    public static String b(String path) {
        return URLConnection.guessContentTypeFromName(path);
    }

    /** Collects path rules; build() gives the loader that AssetWebViewClient routes by. */
    public static final class Builder {
        private final List<PathRule> rules = new ArrayList<>();

        public Builder addPathHandler(String path, PathHandler handler) {
            rules.add(new PathRule(path, handler));
            return this;
        }

        public D_2 build() {
            return new D_2(rules);
        }
    }
}
