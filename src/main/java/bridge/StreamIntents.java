/*
 * Reads the single Uri or the list of Uri values stored under the EXTRA_STREAM key of an Intent,
 * using the typed Parcelable getters.
 */
package bridge;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public abstract class StreamIntents {
   public static Object getStreamUri(Intent i) {
      return i.getParcelableExtra("android.intent.extra.STREAM", Uri.class);
   }

   public static ArrayList getStreamUris(Intent i) {
      return i.getParcelableArrayListExtra("android.intent.extra.STREAM", Uri.class);
   }
}
