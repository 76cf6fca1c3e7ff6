package webview.assets;

import java.util.ArrayList;
import java.util.List;

/** The asset loader's path rules, in the order AssetWebViewClient tries them. */
public final class WebViewAssetLoader {
    public final List<PathRule> rules;

    public WebViewAssetLoader(List<PathRule> rules) {
        this.rules = rules;
    }

    /** Collects path rules; build() gives the loader that AssetWebViewClient routes by. */
    public static final class Builder {
        private final List<PathRule> rules = new ArrayList<>();

        public Builder addPathHandler(String path, PathHandler handler) {
            rules.add(new PathRule(path, handler));
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(rules);
        }
    }
}
