/*
 * Host stand-in (part of stubs/host): the system's document and media providers, for the start
 * command (content://media, where a recording is published) and the tests. content://AUTHORITY/PATH
 * is the file PATH, shown under the query parameter "name" when there is one; insert makes a new
 * file in the host's shared storage, at the RELATIVE_PATH and DISPLAY_NAME it is given.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;

public class Documents extends ContentProvider {
    public static void register(String authority) {
        Robolectric.setupContentProvider(Documents.class, authority);
    }

    public static Uri uri(String authority, File file, String name) {
        Uri.Builder uri = new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath());
        return (name == null ? uri : uri.appendQueryParameter("name", name)).build();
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
        File file = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        file.mkdirs();
        return uri(uri.getAuthority(), new File(file, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)), null);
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
