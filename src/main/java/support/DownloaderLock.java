package support;

/** Guards the creation of the process-wide EngineDownloader. */
public final class DownloaderLock {
}
