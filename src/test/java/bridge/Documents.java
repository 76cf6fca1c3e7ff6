package bridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The system's document and media providers for the tests: content://AUTHORITY/PATH is the file
 * PATH, shown under the query parameter "name" when there is one; insert makes a new file.
 */
public class Documents extends ContentProvider {
    public static void register(String authority) {
        Robolectric.setupContentProvider(Documents.class, authority);
    }

    public static Uri uri(String authority, File file, String name) {
        Uri.Builder uri = new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath());
        return (name == null ? uri : uri.appendQueryParameter("name", name)).build();
    }

    /** A RIFF/WAVE file: format 1 (integer PCM) or 3 (float), interleaved samples in -1..1. */
    public static File wav(File file, int format, int bits, int channels, int rate, float... samples) throws IOException {
        int bytes = bits / 8;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples.length * bytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples.length * bytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) format).putShort((short) channels).putInt(rate).putInt(rate * channels * bytes)
                .putShort((short) (channels * bytes)).putShort((short) bits).put("data".getBytes()).putInt(samples.length * bytes);
        for (float sample : samples) {
            if (format == 3) {
                wav.putFloat(sample);
            } else if (bits == 16) {
                wav.putShort((short) (sample * 32767));
            } else {
                wav.put((byte) (sample * 127 + 128));
            }
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), wav.array());
        return file;
    }

    /** A page's GET request for url. */
    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name"});
        String name = uri.getQueryParameter("name");
        cursor.addRow(new Object[] {name != null ? name : uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return uri(uri.getAuthority(), new File(getContext().getCacheDir(), "inserted-" + System.nanoTime()), null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
