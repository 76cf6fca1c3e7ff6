package bridge

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Groq cloud-API key store and validator. The key is kept in the "kt-cloud"
 * SharedPreferences under "groq" and defaults to empty.
 */
class GroqKeyManager(ctx: Context) {
    val prefs: SharedPreferences =
        ctx.getSharedPreferences("kt-cloud", Context.MODE_PRIVATE)
    /** The API base; the system property cloud.base may point it at a stand-in on this machine. */
    val baseUrl: String = System.getProperty("cloud.base") ?: "https://api.groq.com/openai/v1"

    /** Stored Groq key, or "" when none is set. */
    val apiKey: String get() = prefs.getString("groq", "") ?: ""

    /** {ok, has, masked} — the key is never shown in full (first/last 4 only). */
    fun status(): JSONObject {
        val k = apiKey
        // Keys longer than 10 chars show their first and last 4, so a 20-char key becomes 4 chars,
        // "…" and 4 chars. Keys of 1 to 10 chars show only "…", so they never expose most of their
        // characters.
        val masked = when {
            k.length > 10 -> k.substring(0, minOf(4, k.length)) + "…" +
                k.substring(k.length - minOf(4, k.length))
            k.isNotEmpty() -> "…"
            else -> ""
        }
        return JSONObject().put("ok", true).put("has", k.isNotEmpty()).put("masked", masked)
    }

    /**
     * Validate a Groq key with GET /models; 429 still counts (key is good, throttled).
     * @return "ok" | "key" (401 or other rejection) | "denied" (403) | "server" (5xx)
     *   | "offline" (request failed).
     */
    fun validateKey(key: String): String {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL("$baseUrl/models").openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            conn.setRequestProperty("Authorization", "Bearer $key")
            // Reading responseCode sends the request. Any exception, including a timeout (15 s
            // connect, 20 s read), ends in "offline".
            val code = conn.responseCode
            when {
                code == 200 || code == 429 -> "ok"
                code == 401 -> "key"
                code == 403 -> "denied"
                code >= 500 -> "server"
                else -> "key"
            }
        } catch (e: Exception) { "offline" }
        finally { conn?.disconnect() }
    }

    companion object {
        /**
         * Shared failure shape for replies: {ok:false, error}.
         */
        fun errorJson(msg: String): JSONObject = JSONObject().put("ok", false).put("error", msg)

        /** A multipart text form field (boundary, name, value). */
        fun formPart(b: String, name: String, value: String): String =
            "--$b\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n"
    }
}
