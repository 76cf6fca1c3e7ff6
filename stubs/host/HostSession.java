/*
 * Host stand-in (stubs/host): the app's start command, run by stubs/host/run. It starts the real
 * MainActivity under Robolectric (SDK 35, the project's manifest, resources and assets, the engine
 * stand-in from stubs/ktjni), then reads standard input until it ends, a line at a time:
 *   {"id":3,"op":"appInfo","args":"{}"}   a bridge request, handed to KTAndroid.post()
 *   pick FILE...                          the waiting document picker gets these files
 *   create FILE                           the waiting create-document picker gets this file
 *   cancel                                the waiting picker is cancelled
 *   grant | deny                          answers the permission prompt
 *   intent VIEW|SEND|SEND_MULTIPLE FILE...  delivers the intent as onNewIntent
 *   back                                  presses back
 *   wait MS                               runs the main looper for MS milliseconds
 * The main looper runs between lines; every script the activity evaluates in the WebView and
 * every activity it starts is printed on standard output, one a line, in order.
 * Options: --engines FILE (an engines.json, e.g. with URLs on this machine), --cloud URL (the
 * cloud speech API's base, e.g. the stand-in in stubs/cloud).
 */
package host;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostSession {
    public static void main(String[] args) {
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            if (args[i].equals("--engines")) {
                System.setProperty("host.engines", new File(value).getAbsolutePath());
            } else if (args[i].equals("--cloud")) {
                System.setProperty("cloud.base", value);
            } else {
                System.err.println("usage: stubs/host/run [--engines FILE] [--cloud URL] < lines");
                System.exit(2);
            }
        }
        Result result = new JUnitCore().run(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        AppHost host = new AppHost(null);
        run(host, 300);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            List<Uri> files = new ArrayList<>();
            for (int i = words[0].equals("intent") ? 2 : 1; i < words.length; i++) {
                files.add(Uri.fromFile(new File(words[i]).getAbsoluteFile()));
            }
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
                    run(host, Long.parseLong(words[1]));
                    break;
                case "":
                    break;
                default:
                    host.bridge().post(line);
            }
            run(host, 300);
        }
        run(host, 1000);
    }

    /** Runs the main looper for ms, and on while scripts keep coming, printing what comes. */
    private static void run(AppHost host, long ms) throws InterruptedException {
        int printed = host.started.size();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5)) {
            List<String> came = host.step();
            for (String script : came) {
                System.out.println(script);
                end = Math.max(end, System.currentTimeMillis() + 200);
            }
            for (; printed < host.started.size(); printed++) {
                System.out.println("startActivity " + host.started.get(printed).toUri(0));
            }
        }
        System.out.flush();
    }
}
