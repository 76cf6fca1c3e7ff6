/*
 * Runs one of two jobs for the activity's page on a background thread, chosen by mode. In mode 0
 * it imports each shared Uri through importUri and replies to the page with a JSON object whose
 * "files" array holds the non-null results. In any other mode it loads a list of file paths as
 * consecutive parts of one recording: each part is decoded natively, or by the page when native
 * decoding throws, then passed to Kt.load for the first part and Kt.append for later ones.
 * Progress and results go to the page as "loading", "loaded" and "loadFailed" events through
 * evalJs. Throughout, token is compared with activity.sampleCount so that a superseded load stops
 * quietly.
 */
package bridge;

import android.net.Uri;

import com.ixrivio.khbros.transcribe.Kt;
import com.ixrivio.khbros.transcribe.MainActivity;

import runtime.Checks;
import util.CursorUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioLoadTask implements Runnable {
   /**
    * 0 selects the Uri import; every other value selects the part load.
    */
   public final int mode;
   /**
    * Holds Uri objects in mode 0 and String file paths in any other mode; run casts the elements
    * unchecked to match.
    */
   public final List items;
   public final MainActivity activity;
   /**
    * In mode 0 it is echoed back in replyToJs; in the other mode it identifies this load and is
    * compared with activity.sampleCount before and after each decode.
    */
   public final int token;

   public AudioLoadTask(List items, MainActivity activity, int token, int mode) {
      this.mode = mode;
      this.items = items;
      this.activity = activity;
      this.token = token;
   }

   @Override
   public final void run() {
      try {
         switch (this.mode) {
            case 0: {
               Iterable uris = this.items;
               MainActivity activity = this.activity;
               JSONArray files = new JSONArray();

               // A Uri that importUri cannot turn into an entry is left out, so if every import
               // fails the reply still carries an empty "files" array.
               for (Uri uri : (Iterable<Uri>) uris) {
                  JSONObject file = activity.importUri(uri);
                  if (file != null) {
                     files.put(file);
                  }
               }

               String reply = (new JSONObject()).put("files", files).toString();
               Checks.checkExpressionValue(reply, "toString(...)");
               activity.replyToJs(this.token, reply);
               return;
            }
            default: {
               List parts = this.items;
               MainActivity activity = this.activity;
               int token = this.token;
               Checks.checkParameter(parts, "$parts");
               Checks.checkParameter(activity, "this$0");
               // An empty path list falls through to the "unreadable" failure at the end of this
               // case.
               if (!parts.isEmpty()) {
                  Iterator iterator = parts.iterator();
                  int index = 0;

                  while (iterator.hasNext()) {
                     // next is taken before the body, so index stays 0 through the whole first
                     // part and only advances after that part loads.
                     int next = index + 1;
                     String path = (String) iterator.next();
                     // A changed sampleCount means a newer load began, so this one stops without
                     // an event. The check runs before each part and again after decoding.
                     if (token != activity.sampleCount) {
                        return;
                     }

                     File file = new File(path);
                     // One missing file ends the entire load; the remaining parts are not tried.
                     if (!file.exists()) {
                        String failed = MainActivity.eventJson("loadFailed").put("reason", "unreadable").toString();
                        Checks.checkExpressionValue(failed, "toString(...)");
                        activity.evalJs(failed);
                        return;
                     }

                     float[] samples;
                     int channels;
                     double sampleRate;
                     try {
                        SampleRange decoded = CursorUtil.decodeFile(file);
                        samples = decoded.samples;
                        channels = decoded.channels;
                        sampleRate = decoded.sampleRate;
                     } catch (Exception e) {
                        // Let the page decode the file and wait up to 180 s for its samples.
                        CountDownLatch latch = new CountDownLatch(1);
                        // samples is cleared before the latch is published, so a timeout with no
                        // reply from the page reads null here, never an array left over from an
                        // earlier request.
                        activity.samples = null;
                        activity.samplesReady = latch;
                        activity.saveFile = file;
                        // The nanoTime suffix gives each request a different URL, and saveFile
                        // records which file the page is meant to decode.
                        String request = MainActivity.eventJson("decodeInPage").put("url", "https://appassets.androidplatform.net/__file/x" + System.nanoTime()).put("name", file.getName()).toString();
                        Checks.checkExpressionValue(request, "toString(...)");
                        activity.evalJs(request);
                        // The boolean that await returns is ignored, so a timeout is only noticed
                        // through samples still being null or empty below.
                        latch.await(180L, TimeUnit.SECONDS);
                        samples = activity.samples;
                        if (samples == null) {
                           samples = new float[0];
                        }

                        if (samples.length == 0) {
                           // A load that has been superseded exits without sending a failure
                           // event.
                           if (token == activity.sampleCount) {
                              String failed = MainActivity.eventJson("loadFailed").put("reason", "unreadable").toString();
                              Checks.checkExpressionValue(failed, "toString(...)");
                              activity.evalJs(failed);
                           }
                           return;
                        }

                        // Samples decoded by the page are treated as one channel at 48000 Hz,
                        // whatever the source file's layout.
                        sampleRate = 48000.0D;
                        channels = 1;
                     }

                     if (token != activity.sampleCount) {
                        return;
                     }

                     if (index == 0) {
                        String loading = MainActivity.eventJson("loading").put("stage", "analyse").toString();
                        Checks.checkExpressionValue(loading, "toString(...)");
                        activity.evalJs(loading);
                     }

                     boolean loaded;
                     // An empty array from the native decoder gives loaded = false and so ends in
                     // a "noaudio" failure.
                     if (samples.length != 0) {
                        // The first part starts a new load; later parts are appended.
                        if (index == 0) {
                           Kt kt = Kt.INSTANCE;
                           String name = file.getName();
                           Checks.checkExpressionValue(name, "getName(...)");
                           loaded = kt.load(samples, channels, sampleRate, name);
                        } else {
                           loaded = Kt.INSTANCE.append(samples, channels, sampleRate);
                        }
                     } else {
                        loaded = false;
                     }

                     if (!loaded) {
                        String failed = MainActivity.eventJson("loadFailed").put("reason", "noaudio").toString();
                        Checks.checkExpressionValue(failed, "toString(...)");
                        activity.evalJs(failed);
                        return;
                     }

                     index = next;
                  }

                  // "loaded" is sent only after every part has loaded and the load is still
                  // current.
                  if (token == activity.sampleCount) {
                     String done = MainActivity.eventJson("loaded").toString();
                     Checks.checkExpressionValue(done, "toString(...)");
                     activity.evalJs(done);
                  }
                  return;
               }

               String failed = MainActivity.eventJson("loadFailed").put("reason", "unreadable").toString();
               Checks.checkExpressionValue(failed, "toString(...)");
               activity.evalJs(failed);
               return;
            }
         }
      } catch (Throwable thrown) {
         // Every Throwable, including InterruptedException from the latch wait, leaves run
         // unchecked.
         throw rethrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
