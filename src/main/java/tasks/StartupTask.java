/*
 * Wraps one androidx.startup Initializer and its Context as a Runnable, so create can be posted
 * and run later; whatever create returns is dropped.
 */
package tasks;

import android.content.Context;

import androidx.startup.Initializer;

/** Runs one startup initializer's work. */
public final class StartupTask implements Runnable {
    public final Initializer initializer;
    public final Context context;
    public final int kind;

    public StartupTask(Initializer initializer, Context context, int kind) {
        this.initializer = initializer;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        initializer.create(context);
    }
}
