/*
 * The dispatch server's client. call sends one JSON request with the stored token and the app's
 * version code and hands back the HTTP status with the JSON reply (null when the body is not
 * JSON); -1 means the server could not be reached. The base URL is the api_base setting: the
 * "api_base" preference when set, else the string resource.
 */
package az.yolt.driver

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {
    /** Set by every 426 reply (this version is below the server's minimum); nothing clears it. */
    @Volatile var updateNeeded = false

    /** Tətbiqin bütün ayarları: token, rol, status, onlayn istəyi, son sifariş, çat sayğacları. */
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("yolt", Context.MODE_PRIVATE)

    private fun open(c: Context, method: String, path: String, timeout: Int): HttpURLConnection {
        val base = prefs(c).getString("api_base", null) ?: c.getString(R.string.api_base)
        @Suppress("DEPRECATION")
        val version = c.packageManager.getPackageInfo(c.packageName, 0).versionCode
        return (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 10_000; readTimeout = timeout
            setRequestProperty("X-App-Version", version.toString())
            prefs(c).getString("token", null)?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
    }

    fun call(c: Context, method: String, path: String, body: JSONObject? = null, timeout: Int = 15_000): Pair<Int, JSONObject?> = try {
        val h = open(c, method, path, timeout)
        if (body != null) {
            h.doOutput = true; h.setRequestProperty("Content-Type", "application/json")
            h.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = h.responseCode
        if (code == 426) updateNeeded = true
        val text = (if (code < 400) h.inputStream else h.errorStream)?.bufferedReader()?.use { it.readText() }
        code to (try { JSONObject(text ?: "") } catch (_: Exception) { null })
    } catch (_: Exception) { -1 to null }

    /** Raw bytes of a GET (the /app/map image); null on any failure. */
    fun getBytes(c: Context, path: String): ByteArray? = try {
        val h = open(c, "GET", path, 15_000)
        if (h.responseCode == 200) h.inputStream.use { it.readBytes() } else null
    } catch (_: Exception) { null }
}
