package tasks;

import android.os.Handler;
import android.os.Looper;

public final class ActivityRegistry {
    private ActivityRegistry() {
    }

    /** Runs the task on the main looper. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
