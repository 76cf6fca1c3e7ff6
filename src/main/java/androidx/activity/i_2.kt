package androidx.activity

import android.content.Intent
import androidx.activity.result.ActivityResult
import bridge.ActivityResultHandler

/** Result callbacks by key and request code (a); keys launched and waiting (d); results that came with no callback (f, g). */
class i_2 {
    class Entry(val callback: ActivityResultHandler?)

    val a = HashMap<Int, String>()
    val d = HashSet<String>()
    val e = HashMap<String, Entry>()
    val f = HashMap<String, Any?>()
    val g = HashMap<String, Any?>()

    /** Delivers the result to the callback registered under the request code. */
    fun a(requestCode: Int, resultCode: Int, data: Intent?) {
        val key = a[requestCode] ?: return
        e[key]?.callback?.onResult(ActivityResult(resultCode, data))
    }
}
