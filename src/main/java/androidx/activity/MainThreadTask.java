package androidx.activity;

import bridge.EngineDownloader;

/** Posted by a new EngineDownloader: watches again the downloads that a previous process queued. */
public final class MainThreadTask implements Runnable {
    public final int kind;
    public final EngineDownloader downloader;

    public MainThreadTask(int kind, EngineDownloader downloader) {
        this.kind = kind;
        this.downloader = downloader;
    }

    @Override
    public void run() {
        downloader.scheduleFlush();
    }
}
