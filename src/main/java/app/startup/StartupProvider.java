/*
 * A content provider created at process start that builds the single shared AppInitializer and
 * hands it this provider's manifest meta-data so it can find initializers there. It serves no
 * data: query, getType and insert return null, and delete and update return 0.
 */
package app.startup;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/** Starts the app's initializers when the process starts, from this provider's manifest meta-data. */
public final class StartupProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        try {
            // The null check and the creation both happen under the shared lock, so a second
            // caller reuses the instance instead of making another.
            synchronized (AppInitializer.LOCK) {
                if (AppInitializer.instance == null) {
                    AppInitializer.instance = new AppInitializer(getContext());
                }
            }
            ComponentName self = new ComponentName(getContext(), StartupProvider.class);
            AppInitializer.instance.discoverInitializers(
                    getContext().getPackageManager().getProviderInfo(self, PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            // A provider that cannot find its own manifest entry is rethrown as StartupException,
            // so onCreate does not return normally.
            throw new StartupException(e);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
