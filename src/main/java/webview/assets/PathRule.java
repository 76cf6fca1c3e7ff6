/*
 * Binds a path prefix to a PathHandler on the fixed appassets.androidplatform.net domain, with
 * plain HTTP off. The constructor accepts "/assets/" but rejects "", "assets/" and "/assets".
 */
package webview.assets;

public final class PathRule {

    public final String domain;
    public final String path;
    public final boolean httpEnabled;
    public final PathHandler handler;

    public PathRule(String path, PathHandler handler) {
        if (path.isEmpty() || path.charAt(0) != '/') {
            throw new IllegalArgumentException("Path should start with a slash '/'.");
        }
        if (!path.endsWith("/")) {
            throw new IllegalArgumentException("Path should end with a slash '/'");
        }
        this.domain = "appassets.androidplatform.net";
        this.path = path;
        this.httpEnabled = false;
        this.handler = handler;
    }
}
