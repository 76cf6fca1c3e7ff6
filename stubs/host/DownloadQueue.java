/*
 * Host stand-in (part of stubs/host): the system's DownloadManager. Robolectric's only keeps the
 * queued requests; this one downloads each on a thread of its own, as the system does: pending,
 * then running with the bytes so far, then successful, or failed with the HTTP status (1004,
 * ERROR_HTTP_DATA_ERROR, for a broken connection) as the reason. remove stops it and drops its file.
 */
package host;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadQueue extends ShadowDownloadManager {
    /** Why each failed request failed. */
    private static final Map<DownloadManager.Request, Integer> REASONS = new ConcurrentHashMap<>();
    /** The connection of each request that is being downloaded. */
    private static final Map<DownloadManager.Request, HttpURLConnection> CONNECTIONS = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
        new Thread(() -> download(id, request), "download-" + id).start();
        return id;
    }

    private void download(long id, DownloadManager.Request request) {
        ShadowRequest state = Shadow.extract(request);
        File file = new File(state.getDestination().getPath());
        try {
            // Only the URI is used: headers added with addRequestHeader are not sent and
            // allowed-network limits are ignored, unlike the system's DownloadManager, which
            // applies both.
            HttpURLConnection connection = (HttpURLConnection) new URL(state.getUri().toString()).openConnection();
            CONNECTIONS.put(request, connection);
            int status = connection.getResponseCode();
            if (status >= 400) {
                REASONS.put(request, status);
                state.setStatus(DownloadManager.STATUS_FAILED);
                return;
            }
            state.setTotalSize(connection.getContentLengthLong());
            state.setStatus(DownloadManager.STATUS_RUNNING);
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && getRequest(id) == request; ) {
                    out.write(buffer, 0, n);
                    state.setBytesSoFar(state.getBytesSoFar() + n);
                }
            }
            state.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            REASONS.put(request, 1004);
            state.setStatus(DownloadManager.STATUS_FAILED);
        } finally {
            CONNECTIONS.remove(request);
            if (getRequest(id) != request) {
                file.delete();
            }
        }
    }

    @Implementation
    @Override
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            DownloadManager.Request request = getRequest(id);
            removed += super.remove(id);
            if (request != null) {
                HttpURLConnection connection = CONNECTIONS.remove(request);
                if (connection != null) {
                    connection.disconnect();
                }
                new File(((ShadowRequest) Shadow.extract(request)).getDestination().getPath()).delete();
            }
        }
        return removed;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                return column == getColumnIndex(DownloadManager.COLUMN_REASON)
                        ? REASONS.getOrDefault(getRequest(getLong(getColumnIndex(DownloadManager.COLUMN_ID))), 0)
                        : super.getInt(column);
            }
        };
    }
}
