/*
 * Test host: plays the Android system around the app under Robolectric. It launches the
 * activities and services the app starts, grants the permissions it asks for, gives GPS fixes
 * every few seconds, and runs the dispatch stand-in stubs/server.py. Start and the tests drive
 * the app with it.
 */
package az.yolt.driver

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/** The stand-in server, one process for the test run, on a free port. */
object Stub {
    /**
     * Makes each driver() phone distinct within the run: the first call gives "50" + "1000001" =
     * 501000001.
     */
    private var n = 0
    /**
     * Started on first use with port 0. The chosen port is read as the last space-separated word
     * of the server's first output line.
     */
    val base: String by lazy {
        val p = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--quiet").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        val port = out.readLine().substringAfterLast(' ')
        // The rest of the output is drained on a daemon thread, so the server's writes do not
        // stall on a full pipe.
        Thread { out.forEachLine {} }.apply { isDaemon = true }.start()
        "http://127.0.0.1:$port"
    }

    /** The dispatcher's or customer's side: POST /admin/... */
    fun admin(path: String, body: JSONObject): JSONObject {
        val h = URL(base + path).openConnection() as HttpURLConnection
        h.requestMethod = "POST"; h.doOutput = true
        h.outputStream.use { it.write(body.toString().toByteArray()) }
        // The body is read on error statuses too; a reply that is not JSON throws here.
        return JSONObject((if (h.responseCode < 400) h.inputStream else h.errorStream).bufferedReader().readText())
    }

    /** A new driver who may sign in with code 1234; returns the phone. */
    fun driver(): String = "50${1000000 + ++n}".also { admin("/admin/driver", JSONObject().put("phone", it).put("code", "1234")) }
}

/**
 * A null base leaves whatever api_base the prefs already hold.
 */
class Host(base: String? = Stub.base) {
    val app: Application = RuntimeEnvironment.getApplication()
    val stack = mutableListOf<ActivityController<out Activity>>()
    /**
     * Activities the host paused because another was launched over them. Each is paused once and
     * resumed when it is on top again.
     */
    private val paused = mutableSetOf<ActivityController<out Activity>>()
    val services = mutableMapOf<String, ServiceController<out Service>>()
    /** Intents for other apps: dialer, maps, store. */
    val outside = mutableListOf<Intent>()
    /**
     * The last permission request answered, compared by identity so that each request is granted
     * once.
     */
    private var asked: Any? = null
    private var startId = 0
    private var last: Location? = null
    val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    init {
        if (base != null) Api.prefs(app).edit().putString("api_base", base).apply()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // GPS is enabled and given a first fix before the app asks for one.
        fix(40.4093, 49.8671)
    }

    fun fix(lat: Double, lon: Double) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            last = this
        })

    fun top(): Activity? = stack.lastOrNull()?.get()

    fun launch(i: Intent) {
        if (i.action == "android.content.pm.action.REQUEST_PERMISSIONS") return   // answered in step()
        // An intent without a component is meant for another app and is only recorded in outside.
        val name = i.component?.className ?: run { outside += i; return }
        val t = stack.lastOrNull()
        // A single-top intent for the activity already on top is delivered to it as a new intent.
        if (t != null && t.get().javaClass.name == name && i.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) { t.newIntent(i); return }
        if (t != null && paused.add(t)) t.pause()
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, i).setup()
    }

    /** Lets 20 ms pass on both clocks and does what the system would with what the app asked. */
    fun step() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Once the last fix is more than 5 s old by the wall clock, the same place is reported
        // again with fresh times.
        last?.takeIf { System.currentTimeMillis() - it.time > 5000 }?.let { fix(it.latitude, it.longitude) }   // the GPS keeps giving fixes
        top()?.let { a ->
            val r = shadowOf(a).lastRequestedPermission
            if (r != null && r !== asked) {
                asked = r
                shadowOf(app).grantPermissions(*r.requestedPermissions)
                // Every requested permission is granted, and an all-zero result array means
                // PERMISSION_GRANTED for each one.
                a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size))
            }
        }
        while (true) launch(shadowOf(app).nextStartedActivity ?: break)
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            // One controller per service class: it is created on the first start, and each later
            // start only runs startCommand with a rising startId.
            val s = services.getOrPut(i.component!!.className) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(i.component!!.className) as Class<Service>, i).create()
            }
            s.withIntent(i).startCommand(0, ++startId)
        }
        // Services stopped with stopService are destroyed and forgotten; the next line does the
        // same for those that called stopSelf.
        while (true) services.remove((shadowOf(app).nextStoppedService ?: break).component!!.className)?.destroy()
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        val t = stack.lastOrNull()
        // A finishing activity is paused first unless the host already paused it, then stopped and
        // destroyed.
        stack.removeIf { c -> c.get().isFinishing.also { if (it) { if (paused.remove(c).not()) c.pause(); c.stop().destroy() } } }
        // The new top is resumed only if it changed and the host had paused it.
        stack.lastOrNull()?.takeIf { it !== t && paused.remove(it) }?.resume()
    }

    /**
     * Each step covers 20 ms, so the default 400 gives 20 steps.
     */
    fun pump(ms: Int = 400) = repeat(ms / 20) { step() }

    fun until(sec: Int = 15, what: () -> Boolean) {
        val end = System.currentTimeMillis() + sec * 1000
        // The limit counts wall time, and a timeout reports the texts on screen.
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out; screen: ${texts()}" }; step() }
    }

    /** Ends the app: the service's loops stop, screens close. */
    fun close() {
        services.values.forEach { it.destroy() }; services.clear()
        // Screens close from the top down; runCatching lets one that fails to close not stop the
        // others.
        stack.reversed().forEach { runCatching { it.pause().stop().destroy() } }; stack.clear()
    }

    /**
     * Unwraps ContextWrappers until it reaches an Activity or a plain context, so a dialog is
     * matched to the activity that owns it.
     */
    private fun owner(c: Context): Context = if (c is ContextWrapper && c !is Activity) owner(c.baseContext) else c
    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && owner(it.context) === top() }

    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    /**
     * A dialog on the top activity hides that activity from every search; only views that are
     * shown are kept.
     */
    fun views(): List<View> = all((dialog()?.window ?: top()?.window ?: return emptyList()).decorView).filter { it.isShown }
    fun texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
    fun has(text: String) = views().any { it is TextView && it.text.contains(text, true) }
    fun find(text: String): TextView = views().filterIsInstance<TextView>().firstOrNull { it.text.contains(text, true) }
        ?: error("no \"$text\" on screen: ${texts()}")

    /** Taps the view showing text, or the nearest clickable view that holds it. */
    fun tap(text: String) {
        var v: View? = find(text)
        // Climbs the parents until one has a click listener, such as a pill around its label.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        (v ?: error("\"$text\" can't be tapped")).performClick()
        step()
    }

    fun type(hint: String, text: String) = (views().filterIsInstance<EditText>().firstOrNull { it.hint?.contains(hint, true) == true }
        ?: error("no field \"$hint\" on screen: ${texts()}")).setText(text)

    /** Taps notification id, as the driver would in the shade. */
    fun openNote(id: Int) {
        val n = shadowOf(nm).getNotification(id) ?: error("no notification $id")
        // The PendingIntent's saved intent is launched as if the system had started it.
        launch(shadowOf(n.contentIntent).savedIntent)
        step()
    }
}
