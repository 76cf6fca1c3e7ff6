/*
 * Checks a fully downloaded engine and reports the result through the downloader's eventSink.
 * verify builds the event, and run only forwards it, turning a JSONException into an
 * IllegalStateException. Whatever happens in the try, the finally block removes the manifest id
 * from downloader.verifying while holding that set's lock.
 */
package tasks;

import bridge.DownloadManifest;
import bridge.EngineDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

import util.CursorUtil;

/**
 * Joins an engine's finished parts in order into <title>.partial while hashing them. When the
 * SHA-256 and the size match the manifest, the file takes the engine's name and the parts go;
 * otherwise what was written is deleted. Emits engine "done" or "error" and leaves verifying.
 */
public final class VerifyTask implements Runnable {
    public final EngineDownloader downloader;
    public final DownloadManifest manifest;
    public final int kind;

    public VerifyTask(EngineDownloader downloader, DownloadManifest manifest, int kind) {
        this.downloader = downloader;
        this.manifest = manifest;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            downloader.eventSink.invoke(verify());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject verify() throws org.json.JSONException {
        String id = manifest.manifestId;
        File partial = new File(downloader.engineDir, manifest.title + ".partial");
        File target = new File(downloader.engineDir, manifest.title);
        JSONObject event;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The DigestOutputStream feeds every written byte into sha, so the hash covers the
            // parts joined in index order 0 to urls.size()-1. Try-with-resources closes the file
            // before its length is read below.
            try (OutputStream out = new DigestOutputStream(new FileOutputStream(partial), sha)) {
                for (int i = 0; i < manifest.urls.size(); i++) {
                    try (InputStream in = new FileInputStream(downloader.finalPartFile(manifest, i))) {
                        // Copies with a 64 KiB buffer. A missing part throws
                        // FileNotFoundException, which the outer catch reports as reason file.
                        CursorUtil.copyTo(in, out, 65536);
                    }
                }
            }
            // Signum 1 makes BigInteger read the digest as unsigned, and %064x pads with leading
            // zeros to 64 hex digits, so a digest whose first byte is 0x0a still begins with 0.
            String hash = String.format("%064x", new BigInteger(1, sha.digest()));
            // Hex case is ignored, and both the hash and the byte count must match.
            if (hash.equalsIgnoreCase(manifest.sha256) && partial.length() == manifest.totalBytes) {
                // File.renameTo can fail on some platforms when the target exists, so any old
                // target is removed first.
                target.delete();
                if (!partial.renameTo(target)) {
                    throw new java.io.IOException("rename");
                }
                for (int i = 0; i < manifest.urls.size(); i++) {
                    downloader.finalPartFile(manifest, i).delete();
                }
                event = EngineDownloader.engineEvent(id, "done").put("path", target.getAbsolutePath());
            } else {
                partial.delete();
                event = EngineDownloader.engineEvent(id, "error").put("reason", "verify");
            }
        } catch (Exception e) {
            partial.delete();
            event = EngineDownloader.engineEvent(id, "error").put("reason", "file");
        } finally {
            synchronized (downloader.verifying) {
                downloader.verifying.remove(id);
            }
        }
        return event;
    }
}
