/*
 * Runs a script in the activity's WebView. In mode 0 the payload is JSON for an event: it is
 * passed through escapeJs and wrapped in KTB.event(...), or added to pendingUris while the page is
 * not ready. In any other mode the payload is evaluated as a script just as given. When web is
 * null, throwUninitialized is called with "web" instead.
 */
package bridge;

import android.webkit.WebView;

import com.ixrivio.khbros.transcribe.MainActivity;

import runtime.Checks;

public final class JsEvalTask implements Runnable {
   /**
    * 0 treats payload as event JSON; any other value treats it as a script.
    */
   public final int mode;
   public final MainActivity activity;
   public final String payload;

   public JsEvalTask(MainActivity activity, String payload, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.payload = payload;
   }

   @Override
   public final void run() {
      String payload = this.payload;
      MainActivity activity = this.activity;
      switch (this.mode) {
         case 0: {
            Checks.checkParameter(activity, "this$0");
            Checks.checkParameter(payload, "$json");
            // Queue the event until the page is ready.
            if (!activity.ready) {
               activity.pendingUris.add(payload);
               return;
            }

            WebView web = activity.web;
            if (web != null) {
               web.evaluateJavascript("KTB.event(" + MainActivity.escapeJs(payload) + ")", null);
               return;
            }

            Checks.throwUninitialized("web");
            throw null;
         }
         default: {
            Checks.checkParameter(activity, "this$0");
            Checks.checkParameter(payload, "$s");
            WebView web = activity.web;
            if (web != null) {
               web.evaluateJavascript(payload, null);
               return;
            }

            Checks.throwUninitialized("web");
            throw null;
         }
      }
   }
}
