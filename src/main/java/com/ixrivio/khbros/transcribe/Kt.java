package com.ixrivio.khbros.transcribe;

import functions.EventSink;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/**
 * JNI bridge to the native transcription engine. Holds the single engine
 * handle shared by the app.
 */
public final class Kt {
    /**
     * Native engine handle. 0 means start() has not created the engine yet, and start() checks for
     * 0 to run only once.
     */
    private static volatile long engine;

    /** Receives events posted by the native engine. */
    private static volatile EventSink listener;

    public static final Kt INSTANCE = new Kt();

    static {
        // Runs when the class is first initialized, so the library is loaded before any native
        // method here can be called.
        System.loadLibrary("ktjni");
    }

    private Kt() {
    }

    public final boolean append(float[] pcm, int count, double rate) {
        return append(engine, pcm, count, rate);
    }

    /** Sends a JSON command to the engine and returns its JSON reply. */
    public final String call(String json) {
        // The handle is read at call time. Before start() has run it is still 0.
        long handle = Kt.engine;
        Charset charset = Charsets.UTF_8;
        byte[] request = json.getBytes(charset);
        byte[] reply = call(handle, request);
        return new String(reply, charset);
    }

    public final boolean load(float[] pcm, int count, double rate, String name) {
        long handle = Kt.engine;
        byte[] bytes = name.getBytes(Charsets.UTF_8);
        return load(handle, pcm, count, rate, bytes);
    }

    public static final native boolean append(long handle, float[] pcm, int count, double rate);

    public static final native byte[] call(long handle, byte[] request);

    public static final native long create();

    public static final native boolean load(long handle, float[] pcm, int count, double rate, byte[] name);

    public static final native void loadBackends(byte[] libDir);

    /** Called from native code with an event as UTF-8 JSON. */
    public static final void onEvent(byte[] json) {
        // Reads the volatile field once, so the null check and the call use the same sink even if
        // setListener runs at the same time.
        EventSink listener = Kt.listener;
        if (listener != null) {
            listener.invoke(new String(json, Charsets.UTF_8));
        }
    }

    public static final native void pull(long handle, float[] out, int count);

    public final long getEngine() {
        return engine;
    }

    public final EventSink getListener() {
        return listener;
    }

    public final void setEngine(long engine) {
        Kt.engine = engine;
    }

    public final void setListener(EventSink listener) {
        Kt.listener = listener;
    }

    /** Loads the native backends from libDir and creates the engine, once. */
    public final void start(String libDir) {
        // After the first successful start, later calls return here without loading the backends
        // again.
        if (engine != 0L) {
            return;
        }
        byte[] bytes = libDir.getBytes(Charsets.UTF_8);
        // Backends must be loaded before create() builds the engine.
        loadBackends(bytes);
        engine = create();
    }
}
