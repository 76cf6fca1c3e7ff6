/*
 * Host stand-in (part of stubs/host): starts the app's real MainActivity under Robolectric as
 * Android would, hands requests to its KTAndroid interface, runs the main looper and answers
 * pickers and the permission prompt as the system does. Used by stubs/host/run and the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import app.startup.AppInitializer;

import bridge.EngineDownloader;
import bridge.JsBridge;

import com.ixrivio.khbros.transcribe.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

public final class AppHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Every script seen so far, in order. */
    public final List<String> scripts = new ArrayList<>();
    /** Every activity started so far (pickers, browser, folder view), in order. */
    public final List<Intent> started = new ArrayList<>();
    /** Where the next await looks from. */
    private int awaited;
    /** The picker that waits for an answer. */
    public ShadowActivity.IntentForResult picker;
    /** The last permission prompt answered. */
    private ShadowActivity.PermissionsRequest answered;

    @SuppressWarnings("unchecked")
    public AppHost(Intent intent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Android's installer sets the native library folder; Robolectric leaves it null.
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // The device's storage is the host's disk.
        File disk = new File("/");
        ShadowStatFs.registerStats(disk, (int) Math.min(Integer.MAX_VALUE, disk.getTotalSpace() / 4096),
                (int) Math.min(Integer.MAX_VALUE, disk.getFreeSpace() / 4096), (int) Math.min(Integer.MAX_VALUE, disk.getUsableSpace() / 4096));
        // A new process: no downloader yet, or one made from the engines config given to the host.
        String engines = System.getProperty("host.engines");
        EngineDownloader.instance = engines == null ? null : new EngineDownloader(
                app, new String(Files.readAllBytes(new File(engines).toPath()), "UTF-8"));
        // Android creates the manifest's content providers when the process starts; Robolectric doesn't.
        AppInitializer.instance = null;
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        ScriptLog.SCRIPTS.clear();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    public JsBridge bridge() {
        return (JsBridge) shadowOf(activity.web).getJavascriptInterface("KTAndroid");
    }

    /** Sends a request as the page does; args is a JSON object's text. */
    public void request(int id, String op, String args) {
        bridge().post("{\"id\":" + id + ",\"op\":\"" + op + "\",\"args\":" + org.json.JSONObject.quote(args) + "}");
    }

    /** Runs the main looper once, a little time on; returns the scripts that came. */
    public List<String> step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        List<String> came = new ArrayList<>();
        ScriptLog.SCRIPTS.drainTo(came);
        scripts.addAll(came);
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            picker = next;
        }
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return came;
    }

    /** Runs the main looper until a script containing text comes after the last one awaited, and returns it. */
    public String await(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            step();
            for (int i = awaited; i < scripts.size(); i++) {
                if (scripts.get(i).contains(text)) {
                    awaited = i + 1;
                    return scripts.get(i);
                }
            }
        }
        throw new AssertionError("no script with " + text + " after " + scripts.subList(Math.max(0, awaited - 3), awaited));
    }

    /** The payload of the reply to request id. */
    public String reply(int id) throws InterruptedException {
        String script = await("KTB.reply(" + id + ", ");
        return script.substring(("KTB.reply(" + id + ", ").length(), script.length() - 1);
    }

    /** Runs the main looper until a picker waits for an answer. */
    public void awaitPicker() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; picker == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
            step();
        }
    }

    /** Answers the waiting picker with a result code and data. */
    public void answer(int resultCode, Intent data) {
        shadowOf(activity).receiveResult(picker.intent, resultCode, data);
        picker = null;
    }

    /** Whether a permission prompt waits for an answer. */
    public boolean prompted() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        return asked != null && asked != answered;
    }

    /** Answers the last permission prompt, the way the system delivers it. */
    public void permission(boolean grant) {
        ShadowActivity.PermissionsRequest asked = answered = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(activity).grantPermissions(asked.requestedPermissions);
        }
        int[] results = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                android.app.Activity.RESULT_OK, data);
    }
}
