/*
 * Robolectric tests of three pieces: startup initialization, parcel fields found by id, and a
 * generator-backed iterator. The startup test first lets AppHost run the app's own start. It then
 * drives a fresh AppInitializer with the StartupProvider metadata, idling the main looper to see
 * what each discovery posts. The parcel test writes ids 1, 2 (a nested parcel) and 4, then reads
 * them back while skipping ids. The generator test counts from 1 to 4.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.common.GeneratorSource;
import app.sequence.GeneratorIterator;

import host.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import parcel.ParcelVersionedParcel;
import parcel.VersionedParcel;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void theAppsStartRunsEachInitializerOnce() throws Exception {
        new AppHost(null);
        Context app = RuntimeEnvironment.getApplication();
        // Building AppHost must already have initialized ProfileInstallerInitializer through the
        // shared AppInitializer.instance.
        assertTrue(AppInitializer.instance.initialized.containsKey(ProfileInstallerInitializer.class));
        Bundle meta = app.getPackageManager().getProviderInfo(new ComponentName(app, StartupProvider.class),
                PackageManager.GET_META_DATA).metaData;
        AppInitializer startup = new AppInitializer(app);
        // Drains whatever the host's start left on the main looper, so the idle checks below see
        // only what this AppInitializer posts.
        shadowOf(Looper.getMainLooper()).idle();
        startup.discoverInitializers(meta);
        assertEquals(Collections.singleton(ProfileInstallerInitializer.class), startup.initialized.keySet());
        // The first discovery leaves a task pending on the main looper, which the next idle runs.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        // A second discovery on the same instance finds the initializer already done and posts
        // nothing.
        startup.discoverInitializers(meta);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        Bundle missing = new Bundle();
        // A metadata entry valued "androidx.startup" whose key names no loadable class must end in
        // StartupException.
        missing.putString("no.such.Initializer", "androidx.startup");
        try {
            startup.discoverInitializers(missing);
            fail();
        } catch (StartupException expected) {
        }
        try {
            // Calling initialize with a set that already contains the same initializer must throw
            // IllegalStateException.
            new AppInitializer(app).initialize(ProfileInstallerInitializer.class,
                    new HashSet<>(Collections.singleton(ProfileInstallerInitializer.class)));
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void parcelFieldsAreFoundAgainByIdAndSubParcelsReadTheirOwn() {
        Parcel parcel = Parcel.obtain();
        ParcelVersionedParcel out = new ParcelVersionedParcel(parcel);
        // Each h(id) marks the field the following raw Parcel write belongs to. Ids 1, 2 and 4 are
        // written; id 3 never is.
        out.h(1);
        parcel.writeString("one");
        out.h(2);
        // The nested parcel numbers its own fields from 1 again, separately from the outer ids.
        VersionedParcel inner = out.a();
        inner.h(1);
        parcel.writeInt(7);
        inner.h(2);
        parcel.writeInt(8);
        out.h(4);
        parcel.writeInt(44);

        // Rewinds so a new reader sees the same bytes from the start.
        parcel.setDataPosition(0);
        ParcelVersionedParcel in = new ParcelVersionedParcel(parcel);
        assertTrue(in.e(1));
        assertEquals("one", parcel.readString());
        assertTrue(in.e(2));
        VersionedParcel sub = in.a();
        // The sub-parcel jumps straight to its field 2, skipping field 1 and its value 7.
        assertTrue(sub.e(2));
        assertEquals(8, parcel.readInt());
        // Id 3 is absent, so e returns false, and the outer reader still finds id 4 afterwards.
        assertFalse(in.e(3));
        assertTrue(in.e(4));
        assertEquals(44, parcel.readInt());
        parcel.recycle();
    }

    @Test
    public void generatorGivesItsValuesInOrderThenEnds() {
        GeneratorIterator values = new GeneratorIterator(new GeneratorSource() {
            public Object seed() {
                return 1;
            }

            public Object step(Object value) {
                // Returning null ends the sequence, so seed 1 steps to 2, 3 and 4 and then stops.
                return (Integer) value < 4 ? (Integer) value + 1 : null;
            }
        });
        List<Object> seen = new ArrayList<>();
        values.forEachRemaining(seen::add);
        assertEquals(Arrays.asList(1, 2, 3, 4), seen);
        // Once exhausted, the iterator stays exhausted and next throws NoSuchElementException.
        assertFalse(values.hasNext());
        try {
            values.next();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }
}
