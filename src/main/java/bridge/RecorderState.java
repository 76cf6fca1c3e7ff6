package bridge;

/** 상태/제어 필드 묶음. */
public final class RecorderState {
    public final Object lock = new Object();
    /**
     * The volatile flags make changes visible across threads without holding lock.
     */
    public volatile boolean recording;
    public volatile boolean paused;
    public Thread thread;
}
