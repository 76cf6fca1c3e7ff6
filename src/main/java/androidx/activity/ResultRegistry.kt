package androidx.activity

import android.content.Intent
import androidx.activity.result.ActivityResult
import bridge.ActivityResultHandler

/** Result callbacks by key and request code; keys launched and waiting; results that came with no callback. */
class ResultRegistry {
    class Entry(val callback: ActivityResultHandler?)

    val rcToKey = HashMap<Int, String>()
    val launchedKeys = HashSet<String>()
    val keyToCallback = HashMap<String, Entry>()
    val parsedPendingResults = HashMap<String, Any?>()
    val pendingResults = HashMap<String, Any?>()

    /** Delivers the result to the callback registered under the request code. */
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val key = rcToKey[requestCode] ?: return
        keyToCallback[key]?.callback?.onResult(ActivityResult(resultCode, data))
    }
}
