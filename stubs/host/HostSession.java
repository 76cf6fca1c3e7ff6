/*
 * Host stand-in (stubs/host): the app's start command, run by stubs/host/run. It starts the real
 * MainActivity under Robolectric (SDK 35, the project's manifest, resources and assets, the engine
 * stand-in from stubs/ktjni), prints `loadUrl URL` with the page it loaded, then reads standard
 * input until it ends, a line at a time, each taken up once it has come and about 300 ms after the
 * one before:
 *   {"id":3,"op":"appInfo","args":"{}"}   a bridge request, handed to KTAndroid.post()
 *   pick FILE...                          the waiting document picker gets these files
 *   create FILE                           the waiting create-document picker gets this file
 *   cancel                                the waiting picker is cancelled
 *   grant | deny                          answers the permission prompt
 *     (these five as soon as the picker or the prompt is up)
 *   intent VIEW|SEND|SEND_MULTIPLE FILE...  delivers the intent as onNewIntent
 *   back                                  presses back
 *   wait MS                               holds the next line back MS milliseconds
 *   speaker                               prints `speaker N PEAK`: the samples played that were
 *                                         not silent, and their peak (full scale 1)
 *   fetch URL FILE                        the page's fetch of an app URL through the activity's
 *                                         WebViewClient: the body to FILE, `fetch STATUS BYTES`
 *   pcm [FILE]                            the page's answer to the last decodeInPage: FILE's
 *                                         little-endian float32 mono samples to KTAndroid.pcmChunk
 *                                         as index.html sends them; without FILE, an empty last one
 * The main looper runs all the while, also while no line has come; every script the activity
 * evaluates in the WebView and every activity it starts is printed on standard output, one a line,
 * in order. When input ends the host runs on for a second. The microphone and the speaker run in
 * real time (48 kHz mono), the media store (content://media) keeps what is published in the host's
 * shared storage.
 * Options: --engines FILE (an engines.json, e.g. with URLs on this machine), --cloud URL (the
 * cloud speech API's base, e.g. the stand-in in stubs/cloud), --mic FILE (a WAV the microphone
 * gives, then silence; without it, silence).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import util.CursorUtil;

@RunWith(RobolectricTestRunner.class)
public class HostSession {
    public static void main(String[] args) {
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            if (args[i].equals("--engines")) {
                System.setProperty("host.engines", new File(value).getAbsolutePath());
            } else if (args[i].equals("--cloud")) {
                System.setProperty("cloud.base", value);
            } else if (args[i].equals("--mic")) {
                System.setProperty("host.mic", new File(value).getAbsolutePath());
            } else {
                System.err.println("usage: stubs/host/run [--engines FILE] [--cloud URL] [--mic FILE] < lines");
                System.exit(2);
            }
        }
        Result result = new JUnitCore().run(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Samples not silent that the speaker played, and their peak. */
    private static volatile long heard;
    private static volatile float peak;

    @Test
    public void session() throws Exception {
        String mic = System.getProperty("host.mic");
        float[] tone = mic == null ? new float[0] : CursorUtil.decodeFile(new File(mic)).samples;
        // The microphone: a read takes as long as the audio it returns; each recording hears the
        // tone from its start, then silence.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int at;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 48000);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = offset; i < offset + size; i++) {
                    data[i] = at < tone.length ? (short) Math.max(-32768, Math.min(32767, Math.round(tone[at++] * 32768))) : 0;
                }
                return size;
            }
        });
        // The speaker: a write takes as long as the audio it plays.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            FloatBuffer played = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
            for (int i = 0; i < played.limit(); i++) {
                if (played.get(i) != 0) {
                    heard++;
                    peak = Math.max(peak, Math.abs(played.get(i)));
                }
            }
            try {
                Thread.sleep(played.limit() * 1000L / format.getSampleRate());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Documents.register("media");
        AppHost host = new AppHost(null);
        System.out.println("loadUrl " + shadowOf(host.activity.web).getLastLoadedUrl());
        // Standard input is read apart from the looper, which runs and prints while no line has come.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String end = new String("");
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println(e);
            }
            lines.add(end);
        });
        reader.setDaemon(true);
        reader.start();
        long delay = 300;
        while (true) {
            long due = System.currentTimeMillis() + delay;
            run(host, Long.MAX_VALUE / 2, () -> !lines.isEmpty());
            String line = lines.take();
            if (line == end) {
                break;
            }
            String[] words = line.trim().split("\\s+");
            List<Uri> files = new ArrayList<>();
            for (int i = words[0].equals("intent") ? 2 : 1; i < words.length; i++) {
                files.add(Uri.fromFile(new File(words[i]).getAbsoluteFile()));
            }
            BooleanSupplier up = words[0].matches("grant|deny") ? host::prompted
                    : words[0].matches("pick|create|cancel") ? () -> host.picker != null : null;
            run(host, up == null ? due - System.currentTimeMillis() : 20000, up);
            delay = 300;
            switch (words[0]) {
                case "pick":
                case "create": {
                    Intent data = new Intent().setData(files.isEmpty() ? null : files.get(0));
                    if (files.size() > 1) {
                        data.setClipData(ClipData.newRawUri(null, files.get(0)));
                        for (Uri file : files.subList(1, files.size())) {
                            data.getClipData().addItem(new ClipData.Item(file));
                        }
                    }
                    host.answer(Activity.RESULT_OK, data);
                    break;
                }
                case "cancel":
                    host.answer(Activity.RESULT_CANCELED, null);
                    break;
                case "grant":
                case "deny":
                    host.permission(words[0].equals("grant"));
                    break;
                case "intent": {
                    Intent intent = new Intent("android.intent.action." + words[1]).setType("audio/*");
                    if (words[1].equals("VIEW")) {
                        intent.setDataAndType(files.get(0), "audio/*");
                    } else if (words[1].equals("SEND")) {
                        intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
                    } else {
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(files));
                    }
                    host.controller.newIntent(intent);
                    break;
                }
                case "back":
                    host.activity.onBackPressed();
                    break;
                case "wait":
                    delay = Long.parseLong(words[1]);
                    break;
                case "speaker":
                    System.out.println("speaker " + heard + " " + peak);
                    break;
                case "fetch": {
                    WebResourceResponse response = host.activity.web.getWebViewClient()
                            .shouldInterceptRequest(host.activity.web, Documents.request(words[1]));
                    // No response, or one without data, is a 404; one without a status, a 200.
                    boolean served = response != null && response.getData() != null;
                    byte[] body = served ? response.getData().readAllBytes() : new byte[0];
                    Files.write(new File(words[2]).toPath(), body);
                    int status = served ? response.getStatusCode() : 404;
                    System.out.println("fetch " + (status == 0 ? 200 : status) + " " + body.length);
                    break;
                }
                case "pcm": {
                    String name = "";
                    for (String script : host.scripts) {
                        if (script.contains("\"decodeInPage\"")) {
                            name = new JSONObject(script.substring("KTB.event(".length(), script.length() - 1)).getString("name");
                        }
                    }
                    byte[] pcm = words.length < 2 ? new byte[0] : Files.readAllBytes(new File(words[1]).toPath());
                    int chunk = 32768 * 4;
                    if (pcm.length == 0) {
                        host.bridge().pcmChunk("", true, name);
                    }
                    for (int at = 0; at < pcm.length; at += chunk) {
                        host.bridge().pcmChunk(Base64.encodeToString(pcm, at, Math.min(chunk, pcm.length - at), Base64.NO_WRAP),
                                at + chunk >= pcm.length, name);
                    }
                    break;
                }
                case "":
                    break;
                default:
                    host.bridge().post(line);
            }
        }
        run(host, 1000, null);
    }

    /** Runs the main looper for ms, or until up holds, printing what comes. */
    private static void run(AppHost host, long ms, BooleanSupplier up) throws InterruptedException {
        int printed = host.started.size();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end
                && (up == null || !up.getAsBoolean()); Thread.sleep(5)) {
            for (String script : host.step()) {
                System.out.println(script);
            }
            for (; printed < host.started.size(); printed++) {
                System.out.println("startActivity " + host.started.get(printed).toUri(0));
            }
            System.out.flush();
        }
    }
}
