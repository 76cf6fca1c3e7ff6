/*
 * Builds one of the activity's helpers, with kind fixed at construction: 0 a key manager, 1 a
 * cloud folder under the cache (not created), 2 the notes folder (created with mkdirs), 3 the
 * private preferences named kt, and any other value an audio recorder. Each get call builds a new
 * object.
 */
package bridge;

import android.content.Context;

import com.ixrivio.khbros.transcribe.MainActivity;

import functions.Provider;

import java.io.File;

import runtime.Function;

/** Creates the activity's helpers, directories and preferences, chosen by {@code kind}. */
public final class ServiceFactory extends Function implements Provider {
    public final int kind;
    public final MainActivity activity;

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return new GroqKeyManager(this.activity);
            case 1:
                return new File(this.activity.getCacheDir(), "cloud");
            case 2:
                File file = new File(this.activity.getFilesDir(), "notes");
                file.mkdirs();
                return file;
            case 3:
                return this.activity.getSharedPreferences("kt", Context.MODE_PRIVATE);
            default:
                return new AudioRecorder(this.activity);
        }
    }

    public ServiceFactory(MainActivity mainActivity, int i) {
        super(0);
        this.kind = i;
        this.activity = mainActivity;
    }
}
